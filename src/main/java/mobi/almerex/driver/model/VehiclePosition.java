package mobi.almerex.driver.model;

/**
 * Body of the tracking call: one position of the vehicle.
 */
public class VehiclePosition {

    private final double latitude;
    private final double longitude;

    /**
     * Neither coordinate is range-checked; NaN or out-of-range values are kept.
     */
    public VehiclePosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
