package mobi.almerex.driver.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A stop with the time the expedition passes it, such as the exit stop of a reservation seat.
 */
public class StopWithTimeDTO implements Serializable {

    private Long id;
    private String name;
    /**
     * LocalDateTime keeps no zone or offset, so this is a wall-clock time and not an instant.
     */
    private LocalDateTime dateTime;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }
}
