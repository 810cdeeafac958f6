package mobi.almerex.driver.model;

import java.io.Serializable;

/**
 * One upcoming availability of a vehicle, as listed by AvailabilityService. Nothing reads its
 * fields yet.
 */
public class Availability implements Serializable {
}
