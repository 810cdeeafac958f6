/*
 * Wraps the Retrofit services in asynchronous calls and reports their outcomes to the app as local
 * broadcasts built by IntentHelper. Load methods turn a 200 into a data intent, a 404 into an
 * empty-result intent and other codes into an error intent. The ignoreFailedExecution flag lets
 * background refreshes fail without broadcasting. State-changing calls chain into a reload on
 * success: start and setDriver reload the expedition, and closeExpedition loads the vehicle's next
 * one. Reservation validation and payment retry every minute through the main-looper handler after
 * a 404 or a transport failure.
 */
package mobi.almerex.driver.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.PaymentMethod;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.model.ReservationQR;
import mobi.almerex.driver.model.VehiclePosition;
import mobi.almerex.driver.util.FailureData;
import mobi.almerex.driver.util.IntentHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static mobi.almerex.driver.util.IntentHelper.error;
import static mobi.almerex.driver.util.IntentHelper.expedition;
import static mobi.almerex.driver.util.IntentHelper.laterExpeditions;
import static mobi.almerex.driver.util.IntentHelper.noExpedition;
import static mobi.almerex.driver.util.IntentHelper.noReservations;
import static mobi.almerex.driver.util.IntentHelper.reservations;
import static mobi.almerex.driver.util.IntentHelper.ticketPaid;
import static mobi.almerex.driver.util.IntentHelper.ticketValidated;

public class ApiCall {

    private static final String TAG = "ApiCall";
    /**
     * Used only to schedule the delayed reservation retries on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 60000 ms, so retries are spaced one minute apart.
     */
    private static final int RETRY_DELAY_MS = 60000;

    /**
     * Shared by loadNextExpedition and loadExpedition. With ignoreFailedExecution false, a 200
     * broadcasts the expedition, a 404 broadcasts noExpedition, and any other code broadcasts an
     * error whose flag is true. With it true, any non-2xx response returns early, so even a 404
     * produces no broadcast.
     */
    private static void executeLoadExpeditionCall(Context context, Call<Expedition> call, boolean ignoreFailedExecution) {
        call.enqueue(new Callback<Expedition>() {
            @Override
            public void onResponse(Call<Expedition> call, Response<Expedition> response) {
                Log.i(TAG, "Loaded expedition with HTTP status code: " + response.code() + ". Ignore failed execution? " + ignoreFailedExecution);

                // Example with ignoreFailedExecution true: a 503 is not successful and returns
                // here silently. A 204 is successful, passes this check and reaches the default
                // branch, which broadcasts error(false, LoadExpedition).
                if (!response.isSuccessful() && ignoreFailedExecution) return;

                Intent intent;
                switch (response.code()) {
                    case 200:
                        intent = expedition(response.body());
                        break;

                    case 404:
                        intent = noExpedition();
                        break;

                    default:
                        intent = error(!ignoreFailedExecution, FailureData.Operation.LoadExpedition);
                        break;
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onFailure(Call<Expedition> call, Throwable t) {
                Log.e("", "Could not execute get expedition data. Ignore failed execution? " + ignoreFailedExecution, t);
                // Transport failures broadcast the no-argument error intent rather than the
                // operation-tagged one, and nothing is broadcast when failures are ignored.
                if (!ignoreFailedExecution) LocalBroadcastManager.getInstance(context).sendBroadcast(IntentHelper.error());
            }
        });
    }

    /**
     * Sends one position for the expedition. The outcome is only logged; nothing is broadcast or
     * retried.
     */
    public static void tracking(long expeditionId, double lat, double lng) {
        Call<Void> call = Api.instance()
                .getExpeditionService()
                .addVehiclePosition(expeditionId, new VehiclePosition(lat, lng));

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) Log.w(TAG, "Could not send current location. lat: " + lat + " | lng: " + lng);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Could not send current location. lat: " + lat + " | lng: " + lng);
            }
        });
    }

    /**
     * Asks the server to record real time at the given stop; any failure is only logged.
     */
    public static void realTime(long expeditionId, long stopId) {
        Call<Void> call = Api.instance()
                .getExpeditionService()
                .realTime(expeditionId, stopId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful())
                    Log.w(TAG, "Could not set real time for stop '" + stopId + "' in expedition '" + expeditionId + "'");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Could not set real time for stop '" + stopId + "' in expedition '" + expeditionId + "'");
            }
        });
    }

    /**
     * Follows the same pattern as realTime, but for the stop's delay endpoint; results are only
     * logged.
     */
    public static void updateDelay(long expeditionId, long stopId) {
        Call<Void> call = Api.instance()
                .getExpeditionService()
                .updateDelay(expeditionId, stopId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful())
                    Log.w(TAG, "Could not set delay for stop '" + stopId + "' in expedition '" + expeditionId + "'");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Could not set delay for stop '" + stopId + "' in expedition '" + expeditionId + "'");
            }
        });
    }

    public static void loadNextExpedition(Context context, String vehicleLicensePlate, boolean ignoreFailedExecution) {
        Call<Expedition> call = Api.instance().getExpeditionService().getNextExpedition(vehicleLicensePlate);
        executeLoadExpeditionCall(context, call, ignoreFailedExecution);
    }

    public static void loadExpedition(Context context, long expeditionId, boolean ignoreFailedExecution) {
        Call<Expedition> call = Api.instance().getExpeditionService().getExpedition(expeditionId);
        executeLoadExpeditionCall(context, call, ignoreFailedExecution);
    }

    /**
     * On success, reloads the expedition with failures not ignored, so listeners get the updated
     * expedition through the normal load broadcast. The id is unboxed for that reload, so the
     * expedition must carry a non-null id.
     */
    public static void startExpedition(final Context context, Expedition expedition) {
        final Long expeditionId = expedition.getId();

        Call<Void> call = Api.instance().getExpeditionService().start(expeditionId);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    // Both a rejected response and a transport failure broadcast error(true,
                    // StartExpedition).
                    LocalBroadcastManager.getInstance(context).sendBroadcast(error(true, FailureData.Operation.StartExpedition));
                } else {
                    loadExpedition(context, expeditionId, false);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(error(true, FailureData.Operation.StartExpedition));
            }
        });
    }

    /**
     * On success, loads the next expedition for the same plate with failures not ignored.
     * Listeners then receive that expedition, noExpedition on a 404, or an error.
     */
    public static void closeExpedition(final Context context, long expeditionId, String vehicleLicensePlate) {
        Call<Void> call = Api.instance().getExpeditionService().finish(expeditionId);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(error(true, FailureData.Operation.CloseExpedition));
                } else {
                    loadNextExpedition(context, vehicleLicensePlate, false);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(error(true, FailureData.Operation.CloseExpedition));
            }
        });
    }

    /**
     * Assigns the driver with a null device token, which Retrofit leaves out of the query string.
     * A rejected response is only logged, while a transport failure broadcasts error(false,
     * SetDriver). Success reloads the expedition.
     */
    public static void setDriver(final Context context, long expeditionId, long driverId) {
        Call<Void> call = Api.instance().getExpeditionService().setDriver(expeditionId, driverId, null);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Could not set expedition driver! Expedition id: " + expeditionId + " | Driver id: " + driverId);
                } else {
                    loadExpedition(context, expeditionId, false);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(error(false, FailureData.Operation.SetDriver));
            }
        });
    }

    /**
     * Retries every minute for as long as the server answers 404 or the call fails, with no cap on
     * attempts. A 500 is only logged. In the last branch only a 200 broadcasts the returned
     * ReservationQR; any other code, such as 403, is just logged.
     */
    public static void validateReservation(Context context, long reservationId) {
        Call<ReservationQR> call = Api.instance().getReservationService().validateReservation(reservationId);
        call.enqueue(new Callback<ReservationQR>() {
            @Override
            public void onResponse(Call<ReservationQR> call, Response<ReservationQR> response) {
                if (!response.isSuccessful() && response.code() == 404) {
                    Log.w(TAG, "Could not validate reservation.");
                    // Each retry is a fresh call to this method with the same arguments, posted
                    // after RETRY_DELAY_MS.
                    handler.postDelayed(() -> validateReservation(context, reservationId), RETRY_DELAY_MS);
                } else if (response.code() == 500) {
                    Log.i(TAG, "Reservation already validated or not paid.");
                } else {
                    if (response.code() == 200) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(ticketValidated(response.body()));
                    }
                    Log.i(TAG, "Reservation validated.");
                }
            }

            @Override
            public void onFailure(Call<ReservationQR> call, Throwable t) {
                Log.e(TAG, "Could not validate reservation.");
                handler.postDelayed(() -> validateReservation(context, reservationId), RETRY_DELAY_MS);
            }
        });
    }

    /**
     * Uses the same retry scheme as validateReservation: a 404 or a transport failure retries
     * after a minute, and a 500 is logged as already paid. Only a 200 broadcasts ticketPaid.
     */
    public static void markReservationPaid(Context context, long reservationId, PaymentMethod paymentMethod) {
        Call<Void> call = Api.instance().getReservationService().markReservationPaid(reservationId, paymentMethod);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful() && response.code() == 404) {
                    Log.w(TAG, "Could not mark reservation as paid.");
                    handler.postDelayed(() -> markReservationPaid(context, reservationId, paymentMethod), RETRY_DELAY_MS);
                } else if (response.code() == 500) {
                    Log.i(TAG, "Reservation already paid.");
                } else {
                    if (response.code() == 200) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(ticketPaid());
                    }
                    Log.i(TAG, "Reservation marked as paid.");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Could not mark reservation as paid.");
                handler.postDelayed(() -> markReservationPaid(context, reservationId, paymentMethod), RETRY_DELAY_MS);
            }
        });
    }

    /**
     * Routes responses like the expedition loads, using the reservations and noReservations
     * intents. A transport failure always broadcasts error(false, LoadReservations), even when
     * ignoreFailedExecution is true.
     */
    public static void getReservations(Context context, long expeditionId, boolean ignoreFailedExecution) {
        Call<List<Reservation>> call = Api.instance().getReservationService().getReservations(expeditionId);
        call.enqueue(new Callback<List<Reservation>>() {
            @Override
            public void onResponse(Call<List<Reservation>> call, Response<List<Reservation>> response) {
                Log.i(TAG, "Loaded reservations with HTTP status code: " + response.code() + ". Ignore failed execution? " + ignoreFailedExecution);

                if (!response.isSuccessful() && ignoreFailedExecution) return;

                Intent intent;
                switch (response.code()) {
                    case 200:
                        intent = reservations(response.body());
                        break;

                    case 404:
                        intent = noReservations();
                        break;

                    default:
                        intent = error(!ignoreFailedExecution, FailureData.Operation.LoadReservations);
                        break;
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onFailure(Call<List<Reservation>> call, Throwable t) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(error(false, FailureData.Operation.LoadReservations));
            }
        });
    }

    /**
     * Lists later expeditions for the plate, optionally limited by onlyToday. A 404 reuses the
     * noExpedition intent, and a transport failure always broadcasts error(false,
     * LoadLaterExpeditions).
     */
    public static void getLaterExpeditions(Context context, String vehicleLicensePlate, boolean ignoreFailedExecution, boolean onlyToday) {
        Call<List<Expedition>> call = Api.instance().getExpeditionService().getLaterExpeditions(vehicleLicensePlate, onlyToday);
        call.enqueue(new Callback<List<Expedition>>() {
            @Override
            public void onResponse(Call<List<Expedition>> call, Response<List<Expedition>> response) {
                Log.i(TAG, "Loaded reservations with HTTP status code: " + response.code() + ". Ignore failed execution? " + ignoreFailedExecution);

                if (!response.isSuccessful() && ignoreFailedExecution) return;

                Intent intent;
                switch (response.code()) {
                    case 200:
                        intent = laterExpeditions(response.body());
                        break;

                    case 404:
                        intent = noExpedition();
                        break;

                    default:
                        intent = error(!ignoreFailedExecution, FailureData.Operation.LoadLaterExpeditions);
                        break;
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onFailure(Call<List<Expedition>> call, Throwable t) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(error(false, FailureData.Operation.LoadLaterExpeditions));
            }
        });
    }

    /**
     * Registers the device token for the user; only the status code or the failure is logged.
     */
    public static void setDeviceToken(Long userId, String deviceToken) {
        Call<Void> call = Api.instance().getUserService().setDeviceToken(userId, deviceToken);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.i(TAG, "Loaded reservations with HTTP status code: " + response.code());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Could not reach the server when trying to set device token");
            }
        });
    }
}
