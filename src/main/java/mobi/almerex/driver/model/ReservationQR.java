/*
 * Models a reservation as a serializable bean: the user and beginning stop as BasicEntity
 * references, a list of ReservationSeat entries, pickup, expedition, paid and validated times as
 * LocalDateTime values, a price, a notified flag and a PaymentStatus. It has no logic beyond
 * accessors, and it refers to the expedition by id rather than holding an Expedition object.
 */
package mobi.almerex.driver.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class ReservationQR implements Serializable {

    private Long id;
    private BasicEntity user;
    private BasicEntity beginningStop;
    /**
     * Starts as an empty ArrayList, so getSeats on a new instance returns a non-null list;
     * setSeats can still replace it with null.
     */
    private List<ReservationSeat> seats = new ArrayList<>();
    private LocalDateTime initialPickupTime;
    /**
     * Defaults to false until setNotified is called.
     */
    private boolean notified;
    private Long expeditionId;
    /**
     * LocalDateTime carries no time zone, unlike the Calendar values that Expedition and
     * ExpeditionStop use.
     */
    private LocalDateTime expeditionDateTime;
    /**
     * A float holds binary fractions, so a value such as 0.1 is stored only approximately.
     */
    private float price;
    /**
     * Both timestamps stay null until set, and nothing here ties them to paymentStatus.
     */
    private LocalDateTime paidDateTime;
    private LocalDateTime validatedDateTime;
    private PaymentStatus paymentStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BasicEntity getUser() {
        return user;
    }

    public void setUser(BasicEntity user) {
        this.user = user;
    }

    public BasicEntity getBeginningStop() {
        return beginningStop;
    }

    public void setBeginningStop(BasicEntity beginningStop) {
        this.beginningStop = beginningStop;
    }

    public List<ReservationSeat> getSeats() {
        return seats;
    }

    public void setSeats(List<ReservationSeat> seats) {
        this.seats = seats;
    }

    public LocalDateTime getInitialPickupTime() {
        return initialPickupTime;
    }

    public void setInitialPickupTime(LocalDateTime initialPickupTime) {
        this.initialPickupTime = initialPickupTime;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public Long getExpeditionId() {
        return expeditionId;
    }

    public void setExpeditionId(Long expeditionId) {
        this.expeditionId = expeditionId;
    }

    public LocalDateTime getExpeditionDateTime() {
        return expeditionDateTime;
    }

    public void setExpeditionDateTime(LocalDateTime expeditionDateTime) {
        this.expeditionDateTime = expeditionDateTime;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public LocalDateTime getPaidDateTime() {
        return paidDateTime;
    }

    public void setPaidDateTime(LocalDateTime paidDateTime) {
        this.paidDateTime = paidDateTime;
    }

    public LocalDateTime getValidatedDateTime() {
        return validatedDateTime;
    }

    public void setValidatedDateTime(LocalDateTime validatedDateTime) {
        this.validatedDateTime = validatedDateTime;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(PaymentStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }
}
