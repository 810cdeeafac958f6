/*
 * Declares the GET call that lists a vehicle's next availabilities, with the license plate sent as
 * the vehicle query parameter.
 */
package mobi.almerex.driver.api;

import java.util.List;

import mobi.almerex.driver.model.Availability;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AvailabilityService {

    @GET("expedition/next-availabilities")
    Call<List<Availability>> getNextAvailabilities(@Query("vehicle") String vehicleLicensePlate);
}
