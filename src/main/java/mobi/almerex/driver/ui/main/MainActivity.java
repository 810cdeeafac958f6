/*
 * Keeps MainViewModel in step with the server and with BoDService. Local broadcasts for
 * expeditions, errors, later expeditions, validated tickets and pushes become view model state,
 * popups or dialogs. An expedition broadcast that arrives while the state is Loading is applied
 * even if nothing changed; every resume sets that state and asks for the vehicle's next
 * expedition. Applying one picks the current stop, loads the configuration once, and sets the
 * state and countdown. Observers start the expedition when a Ready countdown reaches zero, and
 * close it when the last stop is reached.
 */
package mobi.almerex.driver.ui.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.List;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.api.Api;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Configuration;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.model.ReservationQR;
import mobi.almerex.driver.model.User;
import mobi.almerex.driver.service.BoDService;
import mobi.almerex.driver.service.BoDServiceLiveData;
import mobi.almerex.driver.ui.BoDDialog;
import mobi.almerex.driver.ui.BoDDialogExpeditionChanged;
import mobi.almerex.driver.ui.login.LoginManager;
import mobi.almerex.driver.ui.menu.MenuActivity;
import mobi.almerex.driver.ui.scanner.TicketScanActivity;
import mobi.almerex.driver.util.FailureData;
import mobi.almerex.driver.util.IntentHelper;
import mobi.almerex.driver.util.Utils;
import mobi.almerex.driver.util.UtilsUI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen: the map with the floating expedition panel over it, or the detailed view. It binds
 * BoDService to the shared MainViewModel and turns the expedition broadcasts into view model
 * state.
 */
public class MainActivity extends TicketScanActivity implements Toolbar.OnMenuItemClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * These tags are passed to the parent in the constructor and are the names showFragments
     * switches between.
     */
    private static final String FRAGMENT_MAP = "F_MAP";
    private static final String FRAGMENT_FLOATING = "F_FLOATING";
    private static final String FRAGMENT_DETAILED = "F_DETAILED";

    /**
     * Matched in onRequestPermissionsResult to tell the location request apart from other results.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    /**
     * Default shows the map with the floating panel over it; Detailed shows the detailed fragment
     * alone.
     */
    public enum Layout {
        Default,
        Detailed
    }

    private Layout currentLayout = Layout.Default;

    private MainViewModel mainViewModel;

    /**
     * Null until the service connects and again after it disconnects, so code that uses it outside
     * the connection callback checks for null first.
     */
    private BoDService bodService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bodService = ((BoDService.LocationServiceBinder) binder).getService();
            // The service receives the view model's own LiveData objects and writes location,
            // current stop, expedition, stop flags and connection state into them directly.
            bodService.init(new BoDServiceLiveData(mainViewModel.currentLocation, mainViewModel.currentExpeditionStop,
                    mainViewModel.expedition, mainViewModel.leavingCurrentExpeditionStop,
                    mainViewModel.arrivingLastStop, mainViewModel.connected));
            // Tracking starts only after init, so the service already has somewhere to write
            // positions; without permission this asks for it instead.
            startTracking();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bodService = null;
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also receives broadcasts while
     * the screen is paused; LocalBroadcastManager delivers on the main thread, so setValue is
     * allowed here.
     */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case IntentHelper.INTENT_EXPEDITION:
                    handleBroadcastExpedition(intent);
                    break;
                case IntentHelper.INTENT_ERROR:
                    handleBroadcastError(intent);
                    break;
                case IntentHelper.INTENT_LATER_EXPEDITIONS:
                    // Shown when the list arrives, not by an observer, which would show it again
                    // when the screen is re-created.
                    mainViewModel.laterExpeditions.setValue((List<Expedition>) intent.getSerializableExtra(IntentHelper.EXTRA_LATER_EXPEDITIONS));
                    UtilsUI.showLaterExpeditionsPopup(MainActivity.this, findViewById(R.id.frameLayout), mainViewModel.laterExpeditions.getValue());
                    break;
                case IntentHelper.INTENT_TICKET_VALIDATED:
                    UtilsUI.showPopUpWindow(MainActivity.this, findViewById(R.id.frameLayout),
                            (ReservationQR) intent.getSerializableExtra(IntentHelper.EXTRA_RESERVATION_QR), mainViewModel.expedition.getValue().getId());
                    break;
                case IntentHelper.INTENT_NOTIFICATION:
                    handleBroadcastNotification(intent);
                    break;
            }
        }
    };

    public MainActivity() {
        super(Arrays.asList(FRAGMENT_MAP, FRAGMENT_FLOATING, FRAGMENT_DETAILED));
    }


    /* Lifecycle --------------------------------------------------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Scoped to this activity, so the fragments share this instance and it survives recreation
        // while the fragments are rebuilt.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel.class);

        // The view model must be assigned before the observers and the receiver are set up,
        // because both read it.
        setupFragments();
        setupObservers();
        setupBroadcastReceivers();
        loadUser();

        Intent serviceIntent = new Intent(this, BoDService.class);
        // Starting the service and binding to it keeps it alive apart from the binding; onDestroy
        // undoes both.
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads, as the other screens do, and so restarts the countdown that pausing cancelled.
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainViewModel.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        unbindService(serviceConnection);
        stopService(new Intent(this, BoDService.class));
    }

    @Override
    public void onBackPressed() {
        // Back from Detailed returns to Default; from Default it leaves for MenuActivity instead
        // of just closing.
        if (currentLayout == Layout.Detailed) {
            show(Layout.Default);
            return;
        }
        finish();
        startActivity(new Intent(this, MenuActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Tracking resumes only if the service is bound and permission is now granted; a denial
        // leaves tracking off until the next startTracking.
        if (requestCode == LOCATION_PERMISSION_REQUEST && bodService != null && Utils.checkLocationPermission(this)) {
            bodService.startTracking();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.later_expeditions) {
            ApiCall.getLaterExpeditions(this, AppPreferences.instance(this).getVehicleCode(), false, true);
        } else if (item.getItemId() == R.id.close_expedition) {
            closeExpedition();
        }
        // Every item counts as handled, including ones matched by neither branch.
        return true;
    }


    /* Logic initialisation */

    private void setupFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragments restored after a recreation are dropped, so each one below is there once.
        for (Fragment restored : getSupportFragmentManager().getFragments()) transaction.remove(restored);
        transaction.add(R.id.frameLayout, new FragmentMap(), FRAGMENT_MAP);
        transaction.add(R.id.frameLayout, new FragmentFloating(), FRAGMENT_FLOATING);
        FragmentMainDetailed fragmentDetailed = new FragmentMainDetailed();
        transaction.add(R.id.frameLayout, fragmentDetailed, FRAGMENT_DETAILED);
        // Detailed starts hidden, matching currentLayout's initial Default.
        transaction.hide(fragmentDetailed);
        transaction.commit();
    }

    private void setupObservers() {
        mainViewModel.remainingTimeToExpeditionMs.observe(this, remainingTimeMs -> {
            // Only an exact 0 while Ready starts the expedition: an Open expedition, in state
            // ExpeditionWaiting, reaching 0 starts nothing.
            if (remainingTimeMs == 0 && mainViewModel.state.getValue() == MainViewModel.State.ExpeditionReady) {
                ApiCall.startExpedition(this, mainViewModel.expedition.getValue());
            }
        });

        mainViewModel.arrivingLastStop.observe(this, arriving -> {
            // The service sets this flag; only true closes the expedition.
            if (arriving) closeExpedition();
        });
    }

    private void setupBroadcastReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentHelper.INTENT_EXPEDITION);
        intentFilter.addAction(IntentHelper.INTENT_ERROR);
        intentFilter.addAction(IntentHelper.INTENT_LATER_EXPEDITIONS);
        intentFilter.addAction(IntentHelper.INTENT_NOTIFICATION);
        intentFilter.addAction(IntentHelper.INTENT_TICKET_VALIDATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, intentFilter);
    }

    private void loadUser() {
        Api.instance().getUserService().getUser().enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // The user is loaded once per creation; on failure it is only logged and user
                // stays unset.
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Could not load user data. Http status: " + response.code());
                    return;
                }
                mainViewModel.user.setValue(response.body());
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(TAG, "Could not load user data", t);
            }
        });
    }

    private void loadConfiguration(Expedition expedition) {
        Api.instance().getExpeditionService().getConfiguration(expedition.getId()).enqueue(new Callback<Configuration>() {
            @Override
            public void onResponse(Call<Configuration> call, Response<Configuration> response) {
                // An unsuccessful response is dropped; the configuration stays null, so the next
                // expedition broadcast that gets past the change check asks for it again.
                if (!response.isSuccessful()) return;
                mainViewModel.setConfiguration(response.body());
                MainViewModel.State state = mainViewModel.state.getValue();
                // The state may have moved on while the request ran, for example to Ongoing, and
                // then no countdown is started.
                if (state == MainViewModel.State.ExpeditionWaiting || state == MainViewModel.State.ExpeditionReady) {
                    mainViewModel.startCountdown();
                }
            }

            @Override
            public void onFailure(Call<Configuration> call, Throwable t) {
                Log.e(TAG, "Could not load configuration", t);
            }
        });
    }

    /**
     * The countdown's ticks and its end read the configuration, so it starts once that is loaded:
     * loadConfiguration starts it when the configuration was missing.
     */
    private void startCountdown() {
        if (mainViewModel.getConfiguration() != null) mainViewModel.startCountdown();
    }

    private void startTracking() {
        // With permission already granted, tracking starts at once; otherwise the answer arrives
        // in onRequestPermissionsResult.
        if (Utils.checkLocationPermission(this)) {
            bodService.startTracking();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        }
    }


    /* Broadcasts */

    private void handleBroadcastExpedition(Intent intent) {
        // The no-expedition broadcast clears the stop values and the expedition and stops the
        // countdown before the state changes.
        if (intent.hasExtra(IntentHelper.EXTRA_NO_EXPEDITION)) {
            mainViewModel.resetExpeditionValues();
            mainViewModel.expedition.setValue(null);
            mainViewModel.cancelCountdown();
            mainViewModel.setState(MainViewModel.State.NoExpedition);
            return;
        }

        Expedition expedition = (Expedition) intent.getSerializableExtra(IntentHelper.EXTRA_EXPEDITION);
        Expedition currentExpedition = mainViewModel.expedition.getValue();
        // Outside Loading, an expedition that Utils.expeditionChanged reports as unchanged is
        // ignored, so nothing is recomputed and setDriver is not sent again.
        if (mainViewModel.state.getValue() != MainViewModel.State.Loading && !Utils.expeditionChanged(currentExpedition, expedition)) {
            return;
        }

        // True only on becoming ready: for example, current id 5 Open and new id 5 Ready gives
        // true, and a ready expedition with a new id gives true, but current id 5 Ready and new id
        // 5 Ready gives false.
        boolean firstReady = expedition.isReady() && (currentExpedition == null || !currentExpedition.isReady()
                || !currentExpedition.getId().equals(expedition.getId()));

        // The stop the server marks current, else the first one. A new stop starts with fresh
        // arriving and leaving flags.
        ExpeditionStop currentStop = expedition.getStops().stream().filter(ExpeditionStop::isCurrent)
                .findFirst().orElse(expedition.getFirstStop());
        ExpeditionStop previousStop = mainViewModel.currentExpeditionStop.getValue();
        // A missing previous or new stop also counts as a change and resets the values.
        if (previousStop == null || currentStop == null || !previousStop.getId().equals(currentStop.getId())) {
            mainViewModel.resetExpeditionValues();
        }
        mainViewModel.expedition.setValue(expedition);
        mainViewModel.currentExpeditionStop.setValue(currentStop);

        // The configuration is fetched once and then kept; until it arrives, the startCountdown
        // calls below do nothing.
        if (mainViewModel.getConfiguration() == null) loadConfiguration(expedition);

        // Open and Ready both run the countdown, Ongoing stops it, and any other status is shown
        // as no expedition.
        switch (expedition.getStatus()) {
            case Open:
                mainViewModel.setState(MainViewModel.State.ExpeditionWaiting);
                startCountdown();
                break;
            case Ready:
                mainViewModel.setState(MainViewModel.State.ExpeditionReady);
                startCountdown();
                break;
            case Ongoing:
                mainViewModel.cancelCountdown();
                mainViewModel.setState(MainViewModel.State.ExpeditionOngoing);
                break;
            default:
                mainViewModel.cancelCountdown();
                mainViewModel.setState(MainViewModel.State.NoExpedition);
        }

        if (firstReady) {
            // Assigns the logged-in user as driver once per transition into Ready, as computed in
            // firstReady.
            ApiCall.setDriver(this, expedition.getId(), new LoginManager(this).getUserId());
        }
    }

    private void handleBroadcastError(Intent intent) {
        // A broadcast without an error type is treated as Generic and gets the general failure
        // message.
        FailureData.Operation operation = intent.hasExtra(IntentHelper.EXTRA_ERROR_TYPE)
                ? (FailureData.Operation) intent.getSerializableExtra(IntentHelper.EXTRA_ERROR_TYPE)
                : FailureData.Operation.Generic;
        int message;
        switch (operation) {
            case LoadExpedition:
                message = R.string.could_not_get_expedition;
                break;
            case LoadLaterExpeditions:
                message = R.string.could_not_get_later_expeditions;
                break;
            case StartExpedition:
                message = R.string.could_not_start_expedition;
                break;
            case CloseExpedition:
                message = R.string.could_not_close_expedition;
                break;
            case SetDriver:
                message = R.string.could_not_set_expedition_driver;
                break;
            default:
                message = R.string.operation_failure;
        }

        // A fatal error stores a retry operation along with the message; a non-fatal one stores
        // only the message.
        if (intent.getBooleanExtra(IntentHelper.EXTRA_FATAL, false)) {
            // "Try again" retries a failed close, and reloads after any other failure.
            mainViewModel.setFailureDataFatal(message, operation == FailureData.Operation.CloseExpedition ? operation : FailureData.Operation.Generic);
        } else {
            mainViewModel.setFailureData(message);
        }
    }

    private void handleBroadcastNotification(Intent intent) {
        // Boolean.valueOf gives true only for the text "true" in any case; null or any other text
        // gives false. The next expedition is then reloaded, since the push may have changed it.
        new BoDDialogExpeditionChanged.Builder(this, null,
                intent.getStringExtra(IntentHelper.EXTRA_NOTIFICATION_STOP_NAME),
                intent.getStringExtra(IntentHelper.EXTRA_NOTIFICATION_EXPEDITION_NAME),
                intent.getStringExtra(IntentHelper.EXTRA_NOTIFICATION_RESERVATION_TYPE),
                Boolean.valueOf(intent.getStringExtra(IntentHelper.EXTRA_NOTIFICATION_EXPEDITION_CHANGED)),
                true).build().show();
        ApiCall.loadNextExpedition(this, AppPreferences.instance(this).getVehicleCode(), false);
    }


    /* General logic */

    public void show(Layout layout) {
        // Recorded so that onBackPressed knows which layout is showing.
        currentLayout = layout;
        switch (layout) {
            case Default:
                showFragments(FRAGMENT_MAP, FRAGMENT_FLOATING);
                break;
            case Detailed:
                showFragments(FRAGMENT_DETAILED);
                break;
        }
    }

    @Override
    protected Expedition getCurrentExpedition() {
        return mainViewModel.expedition.getValue();
    }

    public void refreshData() {
        // Setting Loading first makes the expedition broadcast that follows get past the change
        // check in handleBroadcastExpedition.
        mainViewModel.setState(MainViewModel.State.Loading);
        ApiCall.loadNextExpedition(this, AppPreferences.instance(this).getVehicleCode(), false);
    }

    public void closeExpedition() {
        ApiCall.closeExpedition(this, mainViewModel.expedition.getValue().getId(), AppPreferences.instance(this).getVehicleCode());
    }

    public void showReportPassengersDialog(long expeditionId, long stopId) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.bod_dialog_add_passengers, null);
        EditText passengersView = popupView.findViewById(R.id.popup_pax_to_add);

        // The dialog width is a percentage of the screen width, read from a dimension resource.
        BoDDialog dialog = new BoDDialog.Builder(this, popupView)
                .setWidth(UtilsUI.getScreenWidthPercentage(this, UtilsUI.getFloatDimen(this, R.dimen.replaceable_fragment_width_percentage_small)))
                .build();

        // Plus and minus change the field by one; for example "3" becomes "4", and an empty field
        // stays empty.
        popupView.findViewById(R.id.popup_add_pax_plus).setOnClickListener(v -> addToPassengers(passengersView, 1));
        popupView.findViewById(R.id.popup_add_pax_minus).setOnClickListener(v -> addToPassengers(passengersView, -1));
        popupView.findViewById(R.id.close).setOnClickListener(v -> dialog.dismiss());
        popupView.findViewById(R.id.popup_add_pax_confirm).setOnClickListener(v -> {
            String passengers = passengersView.getText().toString();
            // An empty field sends nothing and leaves the dialog open.
            if (passengers.isEmpty()) return;

            Api.instance().getExpeditionService().missed(expeditionId, stopId, Integer.parseInt(passengers)).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Could not report missed passengers. Http status: " + response.code());
                        return;
                    }
                    // On success the expedition is reloaded and the dialog closes; an HTTP error
                    // is only logged and leaves it open.
                    ApiCall.loadExpedition(MainActivity.this, expeditionId, false);
                    dialog.dismiss();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // A network failure is sent as a non-fatal Generic error broadcast rather than
                    // being shown here directly.
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(IntentHelper.error(false, FailureData.Operation.Generic));
                }
            });
        });

        dialog.show();
    }

    /**
     * Helper for the plus and minus buttons: it parses the field, adds the amount and writes the
     * sum back.
     */
    private void addToPassengers(EditText passengersView, int amount) {
        String passengers = passengersView.getText().toString();
        if (passengers.isEmpty()) return;
        passengersView.setText(String.valueOf(Integer.parseInt(passengers) + amount));
    }

    /**
     * On success the expedition is reloaded so the new passenger appears; either kind of failure
     * shows a snackbar on the given view.
     */
    public void sendNewPassenger(View view, long expeditionId, long stopId) {
        Api.instance().getExpeditionService().newPassenger(expeditionId, stopId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    Snackbar.make(view, R.string.operation_failure, Snackbar.LENGTH_LONG).show();
                    return;
                }
                ApiCall.loadExpedition(MainActivity.this, expeditionId, false);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Snackbar.make(view, R.string.operation_failure, Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
