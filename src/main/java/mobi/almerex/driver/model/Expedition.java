/*
 * Models one expedition as a serializable bean: its status, display names, colour, scheduled
 * date-time, delay and an ordered list of ExpeditionStop objects. Helper methods search that list
 * by id, position or exact coordinates, total the boarding passengers across stops, and collect
 * reservations by the exit stop of their first seat. Every helper except getOutReservations treats
 * a null or empty stop list as having no stops, and the two date helpers return an empty string
 * when no date-time is set.
 */
package mobi.almerex.driver.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import mobi.almerex.driver.util.UtilsDateTime;

public class Expedition implements Serializable {

    private Long id;
    private ExpeditionStatus status;
    private String name;
    private String fullName;
    private String color;
    private String availabilitySetupName;
    private Calendar dateTime;
    private Integer delay;
    private List<ExpeditionStop> stops;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ExpeditionStatus getStatus() {
        return status;
    }

    public void setStatus(ExpeditionStatus status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getAvailabilitySetupName() {
        return availabilitySetupName;
    }

    public void setAvailabilitySetupName(String availabilitySetupName) {
        this.availabilitySetupName = availabilitySetupName;
    }

    public Calendar getDateTime() {
        return dateTime;
    }

    public void setDateTime(Calendar dateTime) {
        this.dateTime = dateTime;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public List<ExpeditionStop> getStops() {
        return stops;
    }

    public void setStops(List<ExpeditionStop> stops) {
        this.stops = stops;
    }

    public boolean isOngoing() {
        return status == ExpeditionStatus.Ongoing;
    }

    public boolean isReady() {
        return status == ExpeditionStatus.Ready;
    }

    /**
     * Returns the zero-based index of the first stop whose id equals the argument, or -1 when the
     * list is null, empty or has no match; for example, ids [7, 9, 12] and id 9 give 1.
     */
    public int getStopOrder(long id) {
        if (stops == null || stops.isEmpty()) return -1;
        for (int i = 0; i < stops.size(); i++) {
            if (stops.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public ExpeditionStop getStop(long id) {
        if (stops == null || stops.isEmpty()) return null;
        // Returns the first stop with a matching id or null, so any later stop with the same id is
        // ignored.
        return stops.stream().filter((stop) -> stop.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Matches only on exact equality of both coordinates, so a position that differs in any
     * decimal place gives null.
     */
    public ExpeditionStop getStop(double latitude, double longitude) {
        if (stops == null || stops.isEmpty()) return null;
        return stops.stream().filter((stop) -> stop.getLatitude() == latitude && stop.getLongitude() == longitude).findFirst().orElse(null);
    }

    public ExpeditionStop getFirstStop() {
        if (stops == null || stops.isEmpty()) return null;
        return stops.get(0);
    }

    /**
     * Counts boarding passengers only: each stop adds passengersIn plus additionalPassengersIn,
     * and passengersOut is not subtracted; for example, stops (2,1) and (3,0) give 6.
     */
    public int getNumOfSeats() {
        int numOfSeats = 0;
        if (stops != null && !stops.isEmpty()) {
            numOfSeats = stops.stream().mapToInt(o -> o.getPassengersIn() + o.getAdditionalPassengersIn()).sum();
        }
        return numOfSeats;
    }

    public String getStringDateTime() {
        return dateTime != null ? UtilsDateTime.format(dateTime, UtilsDateTime.SIMPLE_FORMAT_TIME) : "";
    }

    public String getDate() {
        return dateTime != null ? UtilsDateTime.format(dateTime, UtilsDateTime.SIMPLE_FORMAT_DATE) : "";
    }

    /**
     * Keeps reservations whose first seat's exit stop id equals exitStopId. Objects.equals lets a
     * null argument match exit stops with a null id. This needs a non-null stop list, non-null
     * reservation lists, at least one seat per reservation and a non-null exit stop on that seat,
     * and seats after the first are not checked.
     */
    public List<Reservation> getOutReservations(Long exitStopId) {
        List<Reservation> reservations = new ArrayList<>();
        for (ExpeditionStop expeditionStop : getStops()) {
            for (Reservation reservation : expeditionStop.getReservations()) {
                if (Objects.equals(reservation.getSeats().get(0).getExitStop().getId(), exitStopId)) {
                    reservations.add(reservation);
                }
            }
        }
        return reservations;
    }


}
