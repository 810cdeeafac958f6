/*
 * Drives the ticket-scanner screen for the vehicle's next expedition: it asks ApiCall for the
 * expedition, then polls for it on a timer, and applies local broadcasts to the ScannerViewModel
 * that it shares with its fragments. Expedition, reservation, ticket and error broadcasts go
 * through localReceiver to handler methods that update that view model or show feedback. A change
 * in the expedition LiveData triggers a reservations request for its id, and a ticket validation
 * shows a popup and also requests reservations. The receiver and the timer start in init() from
 * onCreate and are stopped in onDestroy.
 */
package mobi.almerex.driver.ui.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStatus;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.model.ReservationQR;
import mobi.almerex.driver.ui.menu.MenuActivity;
import mobi.almerex.driver.util.FailureData;
import mobi.almerex.driver.util.Utils;
import mobi.almerex.driver.util.UtilsUI;

public class ScannerActivity extends TicketScanActivity {

    private static final String TAG = ScannerActivity.class.getSimpleName();

    public enum Layout { ;
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final String FRAGMENT_SCANNER = "F_SCANNER";

    /**
     * One minute in milliseconds (60 × 1000 = 60000), the polling period used outside debug
     * builds.
     */
    private static final int POLLING_INTERVAL = 1000 * 60;

    /**
     * Scoped to this activity, so fragments that call ViewModelProviders.of(getActivity()) get
     * this same instance.
     */
    private ScannerViewModel scannerViewModel;

    private CountDownTimer timer;
    /**
     * Only the five actions registered in setupBroadcastReceivers reach this switch; any other
     * action matches no case and does nothing.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "EXPEDITION":
                    handleBroadcastExpedition(intent);
                    break;
                case "RESERVATIONS":
                    handleBroadcastReservations(intent);
                    break;
                case "TICKET_VALIDATED":
                    handleTicketValidation(intent);
                    // a validated ticket also refreshes the reservations
                case "TICKET_PAID":
                    refreshReservations();
                    break;
                case "ERROR":
                    handleBroadcastError(intent);
                    break;

            }
        }
    };

    /**
     * Hands the single scanner fragment tag to TicketScanActivity.
     */
    public ScannerActivity() {
        super(Arrays.asList(FRAGMENT_SCANNER));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setupFragments, because the fragments are added into R.id.frameLayout
        // from this layout.
        setContentView(R.layout.activity_scanner);

        scannerViewModel = ViewModelProviders.of(this).get(ScannerViewModel.class);

        setupFragments();
        // The observer is attached before init starts the requests, so the first expedition
        // accepted already triggers a reservations load.
        setupObservers();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so on first launch the expedition is requested twice: once by init
        // and once here.
        refreshExpedition();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering the receiver and cancelling the timer stop broadcasts and polling ticks
        // from reaching this destroyed activity.
        stopBroadcastReceivers();
        stopPollingTimer();
    }

    @Override
    public void onBackPressed() {
        // Back always returns to MenuActivity, not to whatever screen was underneath.
        finish();
        startActivity(new Intent(this, MenuActivity.class));
    }

    public void init() {
        // The receiver is registered before the first request, so broadcasts sent from here on are
        // handled.
        setupBroadcastReceivers();
        refreshExpedition();
        startPollingTimer();
    }

    private void setupObservers() {
        // Each new expedition value requests that expedition's reservations; because
        // handleBroadcastExpedition only sets a changed expedition, polling does not reload
        // reservations each minute.
        scannerViewModel.expedition.observe(this, e -> refreshReservations());
    }


    /**
     * BROADCAST
     */

    private void stopBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    }

    private void setupBroadcastReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EXPEDITION");
        intentFilter.addAction("RESERVATIONS");
        intentFilter.addAction("TICKET_PAID");
        intentFilter.addAction("TICKET_VALIDATED");
        intentFilter.addAction("ERROR");
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, intentFilter);
    }

    private void handleBroadcastError(Intent intent) {
        // Known operations map to their own message, while a missing error_TYPE or any other
        // operation falls back to operation_failure.
        int message;
        if (intent.hasExtra("error_TYPE")) {
            FailureData.Operation errorType = (FailureData.Operation) intent.getSerializableExtra("error_TYPE");
            switch (errorType) {
                case LoadExpedition:
                    message = R.string.could_not_get_expedition;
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
        } else {
            message = R.string.operation_failure;
        }

        // Without a fatal extra the error is treated as non-fatal.
        boolean isFatal = intent.getBooleanExtra("fatal", false);
        if (isFatal) {
            scannerViewModel.setFailureDataFatal(message);
        } else {
            scannerViewModel.setFailureData(message);
        }
    }

    private void handleTicketValidation(Intent intent){
        ReservationQR reservationQR = (ReservationQR) intent.getSerializableExtra("reservation_qr");
        // Anchored on the scanner view and tagged with the current expedition id.
        UtilsUI.showPopUpWindow(this,findViewById(R.id.scannerView),reservationQR, scannerViewModel.expedition.getValue().getId());
    }

    private void handleBroadcastExpedition(Intent intent) {
        Expedition expedition = (Expedition) intent.getSerializableExtra("expedition");
        Expedition currentExpedition = scannerViewModel.expedition.getValue();

        // Checked before the status, so a no_expedition broadcast switches the state even when it
        // carries no expedition.
        if (intent.hasExtra("no_expedition")) {
            scannerViewModel.setState(ScannerViewModel.State.NoExpedition);
            return;
        }

        // Only try and update if it's in a valid state
        if (!expedition.getStatus().equals(ExpeditionStatus.Ready) &&
                !expedition.getStatus().equals(ExpeditionStatus.Ongoing)) {
            return;
        }

        // Setting the value notifies the observer, which requests reservations; so the expedition
        // is replaced only while loading or when Utils reports a change, for example not when a
        // poll returns the same Ongoing expedition.
        if (scannerViewModel.state.getValue() == ScannerViewModel.State.Loading || Utils.expeditionChanged(currentExpedition, expedition)) {
            scannerViewModel.expedition.setValue(expedition);
        }
    }

    private void handleBroadcastReservations(Intent intent) {
        List<Reservation> reservations = (List<Reservation>) intent.getSerializableExtra("reservations");

        // An unchanged list is not set again, so reservation observers fire only when
        // Utils.reservationsChanged reports a difference.
        if (!Utils.reservationsChanged(scannerViewModel.reservations.getValue(), reservations)) {
            return;
        }

        scannerViewModel.reservations.setValue(reservations);
    }

    public void refreshExpedition() {
        // Looks up the next expedition for the vehicle code stored in AppPreferences.
        ApiCall.loadNextExpedition(this, AppPreferences.instance(this).getVehicleCode(), false);
    }

    public void refreshReservations() {
        // Requests the reservations of the expedition currently held in the view model.
        ApiCall.getReservations(this, scannerViewModel.expedition.getValue().getId(), false);
    }

    private void startPollingTimer() {
        int pollingInterval;
        // Debug builds poll every 5 × 1000 = 5000 ms instead of every minute.
        if (Utils.isDebugging()) {
            pollingInterval = 1000 * 5;
        } else {
            pollingInterval = POLLING_INTERVAL;
        }

        Log.i(TAG, "Starting polling timer: " + pollingInterval + "ms");

        // Start polling the backend
        timer = new CountDownTimer(Long.MAX_VALUE, pollingInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                refreshExpedition();
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    private void stopPollingTimer() {
        Log.i(TAG, "Stopping polling timer");

        // Stop polling the backend
        timer.cancel();
        // Once the running timer is cancelled, the field holds a new timer that is never started
        // here.
        timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                cancel();
            }

            @Override
            public void onFinish() {

            }
        };
    }


    /**
     * Adds the scanner, button and reservation-list fragments to the same container, in that order
     * and all under the FRAGMENT_SCANNER tag.
     */
    private void setupFragments() {
        // Place it into memory
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragments restored after a recreation are dropped, so each one below is there once.
        for (Fragment restored : getSupportFragmentManager().getFragments()) transaction.remove(restored);

        // add controls
        FragmentScanner scannerFragment = new FragmentScanner();
        transaction.add(R.id.frameLayout, scannerFragment, FRAGMENT_SCANNER);

        ScannerButtonFragment buttonFragment = new ScannerButtonFragment();
        transaction.add(R.id.frameLayout, buttonFragment, FRAGMENT_SCANNER);

        ReservationListFragment listFragment = new ReservationListFragment();
        transaction.add(R.id.frameLayout, listFragment, FRAGMENT_SCANNER);

        // commit() schedules the transaction, so the fragments attach after onCreate's current
        // step rather than at this line.
        transaction.commit();
    }

    @Override
    protected Expedition getCurrentExpedition() {
        // Gives TicketScanActivity the view model's expedition, which stays null until an
        // expedition broadcast is accepted.
        return scannerViewModel.expedition.getValue();
    }
}
