/*
 * Runs as a foreground service that follows the vehicle through an ongoing expedition using GPS
 * fixes, and reports position and delays through ApiCall. Clients bind, call init with a shared
 * BoDServiceLiveData to start polling for the next expedition, then startTracking to request GPS
 * updates; until init runs, every fix is ignored. Each fix goes through onNewLocation, which
 * stores it, advances or catches the current stop, recomputes the delay and sends tracking data. A
 * connectivity receiver keeps the shared connected flag current, and stopTracking tears down
 * updates, receiver and timer.
 */
package mobi.almerex.driver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.util.Utils;
import mobi.almerex.driver.util.UtilsDateTime;

public class BoDService extends Service {

    private static final String TAG = "LocationService";
    private static final int POLLING_INTERVAL = 60 * 1000; // polling interval in milliseconds
    private static final int STOP_CATCH_HIT_NUMBER = 1; // How many location updates inside the stop radius are needed to catch the stop
    private static final int DELAY_HIT_NUMBER = 100; // How many location updates are needed before re-checking the delay

    /**
     * Returned from onBind so a bound client gets the service instance itself and can call init,
     * startTracking and stopTracking on it directly.
     */
    public class LocationServiceBinder extends Binder {
        public BoDService getService() {
            return BoDService.this;
        }
    }

    private LocationListener locationListener;
    private final LocationServiceBinder binder = new LocationServiceBinder();

    private CountDownTimer timer; // Polling timer

    private BoDServiceLiveData liveData;

    /**
     * Starts false, so a first broadcast reporting a working connection changes nothing and only a
     * move to disconnected writes the connected flag.
     */
    private boolean wasDisconnected;
    private boolean receiverRegistered;
    /**
     * Counts fixes inside the catch radius since the last stop change, and is reset when the
     * service moves on to the next stop.
     */
    private int nStopHits = 0;
    /**
     * Counts fixes that did not catch a stop, so the delay is recomputed only once every
     * DELAY_HIT_NUMBER of them.
     */
    private int nDelayHits = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        setupLocationListener();
        registerNetworkReceiver();
        // A started service must enter the foreground with a notification to keep receiving
        // location updates while the app is in the background.
        startForeground(1, getNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The service is not recreated after the system kills it; a client must start and bind it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Stopping location monitoring...");
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
        // Unregistering twice throws. stopTracking calls onDestroy directly and the system calls
        // it again on real destruction, so only the first call unregisters.
        if (receiverRegistered) unregisterReceiver(NETWORK_BROADCAST_RECEIVER);
        receiverRegistered = false;
        Log.i(TAG, "Location monitoring stopped");
        // Replaces the running timer with an inert one, so a later init or another stop finds a
        // timer that can always be cancelled.
        stopPollingTimer();
    }

    ///////////////////////////
    // Network
    ///////////////////////////
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(NETWORK_BROADCAST_RECEIVER, filter);
        receiverRegistered = true;
    }

    private final BroadcastReceiver NETWORK_BROADCAST_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (liveData == null) return;
            // A missing extra reads as connected.
            boolean disconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
            Log.d("LocationService", "-----\nConnection status changed. disconnected: " + disconnected);
            // Only writes connected on a real change, e.g. two disconnected broadcasts in a row
            // produce a single write of false.
            if (wasDisconnected == disconnected) return;
            liveData.connected.setValue(!disconnected);
            wasDisconnected = disconnected;
        }
    };

    ///////////////////////////
    // Notification
    ///////////////////////////
    private Notification getNotification() {
        // Creating the channel again with the same id is harmless, so this can run on every
        // service creation.
        NotificationChannel channel = new NotificationChannel("my_channel_01","BoD notification channel",
                NotificationManager.IMPORTANCE_HIGH);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        return new Notification.Builder(this,"my_channel_01")
                .setContentTitle("")
                .setContentText("").build();
    }

    ///////////////////////////
    // Location
    ///////////////////////////
    /* This is a listener for GPS data */
    private void setupLocationListener() {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onNewLocation(location);
            }

            @Override
            public void onProviderDisabled(String provider) {}
            @Override
            public void onProviderEnabled(String provider) {}
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
    }

    ///////////////////////////
    // Polling timer
    ///////////////////////////
    private static final int DEFAULT_STOP_CATCH_RADIUS_METERS = 75;

    private void startPollingTimer() {
        // Example: 5000 ms in debug gives a tick every 5 seconds instead of every 60.
        int interval = Utils.isDebugging() ? 5000 : POLLING_INTERVAL; // Shorter interval in debug
        Log.i(TAG, "Starting polling timer: " + interval + "ms");
        // A Long.MAX_VALUE duration means the countdown never finishes in practice, so onTick
        // repeats every interval until the timer is cancelled.
        timer = new CountDownTimer(Long.MAX_VALUE, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Periodically reload the next expedition
                ApiCall.loadNextExpedition(getApplicationContext(),
                        AppPreferences.instance(getApplicationContext()).getVehicleCode(), true);
            }
            @Override
            public void onFinish() {}
        }.start();
    }

    private void stopPollingTimer() {
        Log.i(TAG, "Stopping polling timer");
        // No timer is running yet if init was never called.
        if (timer != null) timer.cancel();
        // Create a dummy timer so .cancel can safely be called anyway in the future
        timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                cancel();
            }
            @Override
            public void onFinish() {}
        };
    }

    /**
     * Must run before any fix is processed; it supplies the state that onNewLocation reads and
     * writes and starts the polling timer.
     */
    public void init(BoDServiceLiveData liveData) {
        this.liveData = liveData;
        startPollingTimer();
    }

    /* Logic. This runs every time there is new location data */
    public void onNewLocation(Location location) {
        if (liveData == null) {
            Log.w(TAG, "Location service live data object not set.");
            return;
        }
        // The previous fix is read before it is overwritten so the tracking step below can skip a
        // position that has not changed.
        Location oldLocation = liveData.currentLocation.getValue();
        liveData.currentLocation.setValue(location);
        // The location is always stored, but stop logic runs only for an ongoing expedition that
        // has a current stop.
        if (liveData.expedition.getValue() == null || liveData.currentExpeditionStop.getValue() == null
                || !liveData.expedition.getValue().isOngoing()) {
            return;
        }
        Expedition expedition = liveData.expedition.getValue();
        ExpeditionStop currentStop = liveData.currentExpeditionStop.getValue();
        Location stopLocation = new Location("");
        stopLocation.setLatitude(currentStop.getLatitude());
        stopLocation.setLongitude(currentStop.getLongitude());
        // The straight-line distance in metres, truncated to an int, e.g. 74.9 m becomes 74.
        int distanceFromCurrentStop = (int) location.distanceTo(stopLocation);

        int currentStopOrder = expedition.getStopOrder(currentStop.getId());
        int nextStopOrder = currentStopOrder + 1;
        // Example: with 3 stops and the current stop at order 2, the next order is 3, which is not
        // below 3, so this is the last stop.
        boolean isLastStop = nextStopOrder >= expedition.getStops().size();

        /* CHECK IF WE ARE LEAVING A STOP */
        int catchRadius = currentStop.getRadius() == null || currentStop.getRadius() == 0
                ? DEFAULT_STOP_CATCH_RADIUS_METERS : currentStop.getRadius();
        // leavingCurrentExpeditionStop and connected must hold non-null values once tracking runs,
        // since they are unboxed here and below.
        if (liveData.leavingCurrentExpeditionStop.getValue() &&
            distanceFromCurrentStop > catchRadius && !isLastStop) {
            liveData.leavingCurrentExpeditionStop.setValue(false);
            // distanceFromCurrentStop and catchRadius still refer to the stop just left, so the
            // arrival check below fails on this fix and the new stop can only be caught from the
            // next fix on.
            ExpeditionStop nextStop = expedition.getStops().get(nextStopOrder);
            liveData.currentExpeditionStop.setValue(nextStop);
            nStopHits = 0;
            nDelayHits = 0;
        }
        /* CHECK IF WE ARE ARRIVING AT A STOP */
        if (!liveData.leavingCurrentExpeditionStop.getValue() && distanceFromCurrentStop < catchRadius) {
            nStopHits++;
            // With STOP_CATCH_HIT_NUMBER at 1, or in debug, the first fix inside the radius
            // catches the stop.
            if (Utils.isDebugging() || nStopHits >= STOP_CATCH_HIT_NUMBER) {
                liveData.leavingCurrentExpeditionStop.setValue(true);
                nDelayHits = 0;
                // On the last stop leaving stays true and the stop never advances, so this flag
                // marks the end of the route.
                if (isLastStop) liveData.arrivingLastStop.setValue(true);
                // Update delay
                final int delay = (int) UtilsDateTime.diffInMin(UtilsDateTime.getCalendarWithoutTimezone(),
                        currentStop.getEstimatedDateTime());
                liveData.expedition.getValue().setDelay(delay);
                // The server is told about the caught stop only while connected; offline catches
                // are not sent later.
                if (liveData.connected.getValue()) ApiCall.realTime(expedition.getId(), currentStop.getId());
            }
        } else { // Update delay anyway
            // Runs for every fix that did not catch a stop, including fixes taken while still
            // inside the radius of a stop being left.
            nDelayHits++;
            if (nDelayHits >= DELAY_HIT_NUMBER) {
                final int newDelay = (int) UtilsDateTime.diffInMin(UtilsDateTime.getCalendarWithoutTimezone(),
                        currentStop.getEstimatedDateTime());
                // The delay only grows here: a stored 5 with a new value of 3 keeps 5, while a new
                // value of 8 replaces it and is sent.
                if (expedition.getDelay() == null || expedition.getDelay() < newDelay) {
                    liveData.expedition.getValue().setDelay(newDelay);
                    if (liveData.connected.getValue()) ApiCall.updateDelay(expedition.getId(), currentStop.getId());
                }
                nDelayHits = 0;
            }
        }

        /* TRACKING OPERATIONS */
        if (liveData.connected.getValue()) {
            // Do not re-track the same position
            if (oldLocation == null || !Utils.areEqual(oldLocation, location)) {
                ApiCall.tracking(expedition.getId(), location.getLatitude(), location.getLongitude());
            }
        }
    }

    public void startTracking() {
        Log.i(TAG, "Starting location monitoring...");
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum time of 0 and a minimum distance of 0 deliver every GPS fix. The listener's
        // callbacks arrive on the calling thread's looper, and MutableLiveData.setValue requires
        // the main thread, so this should be called from the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        Log.i(TAG, "Location monitoring started.");
    }

    public void stopTracking() {
        // Performs the same teardown as destruction but does not stop the service; the
        // receiverRegistered flag keeps the later system call from unregistering twice.
        onDestroy();
    }
}
