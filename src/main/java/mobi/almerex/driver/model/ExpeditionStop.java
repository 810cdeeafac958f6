/*
 * Models one stop of an expedition as a serializable bean: its coordinates, estimated and min/max
 * date-times, name, code, radius, passenger counts, prm flag, reservations and a geogson Feature
 * for the route segment from the previous stop. Expedition finds these stops by id or exact
 * coordinates and sums their passengersIn and additionalPassengersIn. Two values are derived from
 * the fields: isFirstStop checks for a missing segment, and getTime formats the estimated time.
 */
package mobi.almerex.driver.model;

import com.github.filosganga.geogson.model.Feature;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import mobi.almerex.driver.util.UtilsDateTime;

public class ExpeditionStop implements Serializable {

    protected Long id;
    protected double latitude;
    protected double longitude;
    protected Calendar estimatedDateTime;
    /**
     * These fields are public as well as behind getters and setters, so code anywhere can assign
     * them directly without going through setMinDateTime or setMaxDateTime.
     */
    public Calendar minDateTime;
    public Calendar maxDateTime;
    private String name;
    private String code;
    private Integer radius;
    private boolean current;
    private BasicEntity previousStop;
    /**
     * A null value here is what isFirstStop reads as marking the first stop.
     */
    private Feature segmentFromPreviousStop;
    /**
     * These plain ints default to 0 when unset, and Expedition.getNumOfSeats adds passengersIn and
     * additionalPassengersIn across stops.
     */
    private int passengersIn;
    private int additionalPassengersIn;
    private int passengersOut;
    private boolean anyPrmPassenger;
    /**
     * This list may be null, but Expedition.getOutReservations iterates over it without a null
     * check.
     */
    private List<Reservation> reservations;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Calendar getEstimatedDateTime() {
        return estimatedDateTime;
    }

    public void setEstimatedDateTime(Calendar estimatedDateTime) {
        this.estimatedDateTime = estimatedDateTime;
    }

    public Calendar getMinDateTime() {
        return minDateTime;
    }

    public void setMinDateTime(Calendar minDateTime) {
        this.minDateTime = minDateTime;
    }

    public Calendar getMaxDateTime() {
        return maxDateTime;
    }

    public void setMaxDateTime(Calendar maxDateTime) {
        this.maxDateTime = maxDateTime;
    }

    public Feature getSegmentFromPreviousStop() {
        return segmentFromPreviousStop;
    }

    public void setSegmentFromPreviousStop(Feature segmentFromPreviousStop) {
        this.segmentFromPreviousStop = segmentFromPreviousStop;
    }

    public int getPassengersIn() {
        return passengersIn;
    }

    public void setPassengersIn(int passengersIn) {
        this.passengersIn = passengersIn;
    }

    public int getAdditionalPassengersIn() {
        return additionalPassengersIn;
    }

    public void setAdditionalPassengersIn(int additionalPassengersIn) {
        this.additionalPassengersIn = additionalPassengersIn;
    }

    public int getPassengersOut() {
        return passengersOut;
    }

    public void setPassengersOut(int passengersOut) {
        this.passengersOut = passengersOut;
    }

    public boolean isAnyPrmPassenger() {
        return anyPrmPassenger;
    }

    public void setAnyPrmPassenger(boolean anyPrmPassenger) {
        this.anyPrmPassenger = anyPrmPassenger;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getRadius() {
        return radius;
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public BasicEntity getPreviousStop() {
        return previousStop;
    }

    public void setPreviousStop(BasicEntity previousStop) {
        this.previousStop = previousStop;
    }

    public List<Reservation> getReservations() {
        return reservations;
    }

    public void setReservations(List<Reservation> reservations) {
        this.reservations = reservations;
    }

    /**
     * Decides first-stop status from the segment alone, not from the stop's position in the list,
     * so any stop without a segment reports true.
     */
    public boolean isFirstStop() {
        return segmentFromPreviousStop == null;
    }

    /**
     * Formats estimatedDateTime with UtilsDateTime.SIMPLE_FORMAT_TIME and returns an empty string
     * when it is unset.
     */
    public String getTime() {
        return estimatedDateTime != null ? UtilsDateTime.format(estimatedDateTime, UtilsDateTime.SIMPLE_FORMAT_TIME) : "";
    }

}
