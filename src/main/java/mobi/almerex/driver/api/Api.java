/*
 * Builds one shared Retrofit client and exposes the service proxies created from it. The first
 * call to instance() constructs the client, and all services are created at that point. An OkHttp
 * interceptor adds the bearer token stored by setJwtToken to each outgoing request, and in debug
 * builds it also adds a user-id header. Debug builds also log full request and response bodies.
 * Because the services share one client, they all use the same interceptors and the same token.
 */
package mobi.almerex.driver.api;

import mobi.almerex.driver.BuildConfig;
import mobi.almerex.driver.util.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class Api {

    /**
     * The interceptor reads this field when each request is sent, so a token set after
     * construction applies to every later call. While it is null, no Authorization header is
     * added.
     */
    private String jwtToken;
    private static Api singleton;
    private AvailabilityService availabilityService;
    private ExpeditionService expeditionService;
    private AuthService authService;
    private ReservationService reservationService;
    private UserService userService;

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public AvailabilityService getAvailabilityService() {
        return availabilityService;
    }

    public ExpeditionService getExpeditionService() {
        return expeditionService;
    }

    public AuthService getAuthService() {
        return authService;
    }

    public ReservationService getReservationService() {
        return reservationService;
    }

    public UserService getUserService() {
        return userService;
    }

    private Api() {
        buildRetrofit();
    }

    private void buildRetrofit() {
        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.addInterceptor(chain -> {
            Request original = chain.request();

            // Request customization: add request headers
            Request.Builder requestBuilder = original.newBuilder();
            if (Utils.isDebugging()) {
                requestBuilder.addHeader("X-BOD-USER-ID", BuildConfig.USER_ID);
            }
            if (jwtToken != null) {
                requestBuilder.addHeader("Authorization", "Bearer " + jwtToken);
            }

            if (Utils.isDebugging()) {
                requestBuilder.header("X-BOD-USER-ID", BuildConfig.USER_ID);
            }

            Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        // The logging interceptor is added after the header interceptor, so the logged requests
        // include the headers it adds. Authorization is redacted so the token is not written to
        // the log.
        if (Utils.isDebugging()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            loggingInterceptor.redactHeader("Authorization");

            httpClient.addInterceptor(loggingInterceptor);
        }

        // Build REST client
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BuildConfig.BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .client(httpClient.build())
                .build();

        // Converter order matters: the scalars factory is tried first, so String results such as
        // the login reply are read as raw text. Other types fall through to Gson configured with
        // Utils.gson.
        availabilityService = retrofit.create(AvailabilityService.class);
        expeditionService = retrofit.create(ExpeditionService.class);
        authService = retrofit.create(AuthService.class);
        userService = retrofit.create(UserService.class);
        reservationService = retrofit.create(ReservationService.class);
    }

    public static Api instance() {
        // Creates the instance on first use; later calls return the same object and its services.
        if (singleton == null) {
            singleton = new Api();
        }

        return singleton;
    }
}
