/*
 * Login posts the form as a JSON body and receives the reply as a raw String through the scalars
 * converter.
 */
package mobi.almerex.driver.api;

import mobi.almerex.driver.model.LoginFormData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthService {

    @POST("expedition/login")
    Call<String> login(@Body LoginFormData body);
}
