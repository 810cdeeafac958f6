package mobi.almerex.driver.model;

import java.io.Serializable;

/**
 * Reference to another entity by its id and display name.
 */
public class BasicEntity implements Serializable {

    /**
     * Nothing in this class sets either field, so both can be null.
     */
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
