/*
 * Declares the expedition endpoints that Api turns into a proxy, each one HTTP request relative to
 * BuildConfig.BASE_URL. The {id}, {stopId} and {driverId} placeholders are filled from the @Path
 * arguments, and @Query arguments are appended to the URL. Retrofit leaves any null query value
 * out of the URL.
 */
package mobi.almerex.driver.api;

import java.util.List;

import mobi.almerex.driver.model.Configuration;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.VehiclePosition;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ExpeditionService {

    @GET("expedition/next")
    Call<Expedition> getNextExpedition(@Query("vehicle") String vehicleId);

    @GET("expedition/{id}")
    Call<Expedition> getExpedition(@Path("id") Long id);

    @GET("expedition/{id}/config")
    Call<Configuration> getConfiguration(@Path("id") Long expeditionId);

    @POST("expedition/{id}/start")
    Call<Void> start(@Path("id") Long expeditionId);

    @POST("expedition/{id}/finish")
    Call<Void> finish(@Path("id") Long expeditionId);

    @POST("expedition/{id}/driver/{driverId}")
    Call<Void> setDriver(@Path("id") Long id, @Path("driverId") Long driverId, @Query("deviceToken") String deviceToken);

    @POST("expedition/{id}/stop/{stopId}/newpassenger")
    Call<Void> newPassenger(@Path("id") Long expeditionId, @Path("stopId") Long stopId);

    /**
     * Uses the same path as newPassenger, and adds nPassengers as a query parameter.
     */
    @POST("expedition/{id}/stop/{stopId}/newpassenger")
    Call<Void> newPassengers(@Path("id") Long expeditionId, @Path("stopId") Long stopId, @Query("nPassengers") int nPassengers);

    @POST("expedition/{id}/stop/{stopId}/missed")
    Call<Void> missed(@Path("id") Long id, @Path("stopId") Long stopId, @Query("nPassengers") int nPassengers);

    @POST("expedition/{id}/stop/{stopId}/realtime")
    Call<Void> realTime(@Path("id") Long id, @Path("stopId") Long stopId);

    @POST("expedition/{id}/stop/{stopId}/delay")
    Call<Void> updateDelay(@Path("id") Long id, @Path("stopId") Long stopId);

    /**
     * The position is serialized by the Gson converter and sent as the JSON request body.
     */
    @POST("expedition/{id}/tracking")
    Call<Void> addVehiclePosition(@Path("id") Long id, @Body VehiclePosition location);

    @GET("expedition/later")
    Call<List<Expedition>> getLaterExpeditions(@Query("vehicle") String vehicleId, @Query("onlyToday") Boolean onlyToday);
}
