/*
 * Declares the user endpoints; setDeviceToken sends a PATCH with the user id and device token as
 * query parameters.
 */
package mobi.almerex.driver.api;

import mobi.almerex.driver.model.User;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.Query;

public interface UserService {

    @GET("expedition/user")
    Call<User> getUser();

    @PATCH("expedition/user/me/device")
    Call<Void> setDeviceToken(@Query("userId") Long userId, @Query("deviceToken") String token);
}
