package mobi.almerex.driver.model;

import java.io.Serializable;

/**
 * A user as the server sends it: the logged-in driver, or the passenger of a reservation.
 */
public class User implements Serializable {

    /**
     * Boxed, so null until set and compared with equals, not ==.
     */
    private Long id;
    private String fullName;
    private String phone;

    public Long getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPhone() {
        return phone;
    }
}
