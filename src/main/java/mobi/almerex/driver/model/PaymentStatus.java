package mobi.almerex.driver.model;

/**
 * State of a reservation's payment; PENDING until it either succeeds or fails.
 */
public enum PaymentStatus {
    /**
     * A reservation's status can still be null; these are the only non-null values.
     */
    PENDING,
    SUCCEEDED,
    FAILED
}
