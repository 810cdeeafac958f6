/*
 * Holds shared state for the main screen's fragments. LiveData carries the user, location,
 * expedition, current stop and screen state. The map mode and a saved camera position are plain
 * fields that FragmentMapBase reads and writes directly. The view model also runs a countdown to
 * the expedition's start time, publishing the remaining milliseconds on each one-second tick.
 */
package mobi.almerex.driver.ui.main;

import android.location.Location;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Calendar;
import java.util.List;

import mobi.almerex.driver.api.Api;
import mobi.almerex.driver.model.Configuration;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.model.User;
import mobi.almerex.driver.util.BaseViewModel;
import mobi.almerex.driver.util.UtilsDateTime;

public class MainViewModel extends BaseViewModel {
    private static final String TAG = MainViewModel.class.getSimpleName();

    /**
     * The countdown publishes ticks only once this is set.
     */
    private Configuration configuration;
    public Configuration getConfiguration() {
        return configuration;
    }
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public enum State {
        Loading,
        ExpeditionWaiting,
        ExpeditionReady,
        ExpeditionOngoing,
        NoExpedition
    }

    /**
     * A plain field, not LiveData, so changes notify nobody; fragments read it when they resume or
     * are shown.
     */
    private MapMode mapMode;
    /**
     * A one-shot saved camera, consumed and cleared by the map's Free mode.
     */
    private CameraPosition cameraPosition;
    private CountDownTimer expeditionCountdown;

    final MutableLiveData<User> user;
    final MutableLiveData<Location> currentLocation;
    final MutableLiveData<Long> remainingTimeToExpeditionMs;
    final MutableLiveData<ExpeditionStop> currentExpeditionStop;
    final MutableLiveData<Boolean> leavingCurrentExpeditionStop;
    final MutableLiveData<Boolean> arrivingLastStop;
    final MutableLiveData<MainViewModel.State> state;

    final MutableLiveData<Expedition> expedition;
    final MutableLiveData<List<Expedition>> laterExpeditions;
    final MutableLiveData<Boolean> connected;

    public MainViewModel(){
        mapMode = MapMode.RouteOverview;
        user = new MutableLiveData<>();
        currentLocation = new MutableLiveData<>();
        remainingTimeToExpeditionMs = new MutableLiveData<>();
        currentExpeditionStop = new MutableLiveData<>();
        leavingCurrentExpeditionStop = new MutableLiveData<>();
        arrivingLastStop = new MutableLiveData<>();
        state = new MutableLiveData<>();

        expedition = new MutableLiveData<>();
        laterExpeditions = new MutableLiveData<>();

        connected = new MutableLiveData<>();
        // connected starts true and the two flags start false, so observers receive a definite
        // value from the start.
        connected.setValue(true);

        leavingCurrentExpeditionStop.setValue(false);
        arrivingLastStop.setValue(false);
    }

    public MapMode getMapMode() {
        return mapMode;
    }
    public void setMapMode(MapMode mapMode) {
        this.mapMode = mapMode;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /**
     * Needs a non-null expedition value, which startCountdown relies on.
     */
    private long getMsToStart() {
        Calendar now = UtilsDateTime.getCalendarWithoutTimezone();
        return UtilsDateTime.diffInMil(expedition.getValue().getDateTime(), now);
    }

    void setState(State state) {
        this.state.setValue(state);
    }

    void resetExpeditionValues() {
        currentExpeditionStop.setValue(null);
        arrivingLastStop.setValue(false);
        leavingCurrentExpeditionStop.setValue(false);
    }

    void startCountdown() {
        // Any running timer is cancelled first, so only one countdown publishes at a time.
        if(expeditionCountdown != null) expeditionCountdown.cancel();

        expeditionCountdown = new CountDownTimer(getMsToStart(), 1000L) {
            public void onTick(long millisUntilFinished) {
                // Ticks are skipped while configuration is unset, but the timer keeps running.
                if(configuration==null) return;
                remainingTimeToExpeditionMs.setValue(millisUntilFinished);
            }

            public void onFinish() {
                remainingTimeToExpeditionMs.setValue(0L);
            }
        }.start();
    }

    void cancelCountdown() {
        // The timer reference is kept, so calling this again just cancels it again.
        if(expeditionCountdown == null) return;
        expeditionCountdown.cancel();
    }

    public void pause() {
        cancelCountdown();
    }

    public void avoidStop() {
        Expedition e = expedition.getValue();

        // Only acts on an Ongoing expedition with a current stop.
        if(e == null || !e.isOngoing() || currentExpeditionStop.getValue() == null) return;

        int nextStopOrder = e.getStopOrder(currentExpeditionStop.getValue().getId()) + 1;
        // Advances to the stop with the next order. With 5 stops and current order 2, stop 3
        // becomes current. At order 4, 5 is not below 5, so the last stop cannot be skipped.
        if(nextStopOrder < e.getStops().size()) {
            Log.i(TAG, "Avoiding stop...");
            leavingCurrentExpeditionStop.setValue(false);
            ExpeditionStop nextStop = e.getStops().get(nextStopOrder);
            currentExpeditionStop.setValue(nextStop);
            Log.i(TAG, "Stop avoided!");
        }
    }

    public void logout() {
        // Clears the token on the shared Api instance and sets the user to null.
        Api.instance().setJwtToken(null);
        user.setValue(null);
    }
}
