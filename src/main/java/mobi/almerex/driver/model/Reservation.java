package mobi.almerex.driver.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * A passenger's reservation in an expedition: who, where they board, their seats and the state
 * of its payment and validation. paidDateTime and validatedDateTime stay null until set.
 */
public class Reservation implements Serializable {

    /**
     * Ids are boxed, so compare them with equals, since == on two Long objects checks identity.
     */
    private Long id;
    private User user;
    private BasicEntity beginningStop;
    /**
     * Nothing here sets a default, so seats can be null as well as empty.
     */
    private List<ReservationSeat> seats;
    private PaymentMethod paymentMethod;
    /**
     * May be null besides the three enum values.
     */
    private PaymentStatus paymentStatus;
    private LocalDateTime paidDateTime;
    private LocalDateTime validatedDateTime;

    public Long getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public BasicEntity getBeginningStop() {
        return beginningStop;
    }

    public List<ReservationSeat> getSeats() {
        return seats;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public LocalDateTime getPaidDateTime() {
        return paidDateTime;
    }

    public LocalDateTime getValidatedDateTime() {
        return validatedDateTime;
    }
}
