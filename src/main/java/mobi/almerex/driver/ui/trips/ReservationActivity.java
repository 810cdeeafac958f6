/*
 * Hosts the reservations fragments and keeps the expedition in the shared ReservationsViewModel
 * current. It asks ApiCall to reload that expedition after creation, on every resume and on every
 * tick of a one-minute CountDownTimer. Nothing is requested while the view model holds no
 * expedition. Reloaded data comes back as an "EXPEDITION" local broadcast and is stored in the
 * view model, where the observing fragment redraws; "ERROR" broadcasts become failure data. The
 * receiver and the timer are stopped in onDestroy.
 */
package mobi.almerex.driver.ui.trips;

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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

import mobi.almerex.driver.R;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.ui.MultipleFragmentsActivity;
import mobi.almerex.driver.util.FailureData;

public class ReservationActivity extends MultipleFragmentsActivity {
    private static final String FRAGMENT_RES = "F_RES";
    /**
     * 1000 * 60 = 60000 ms, so one reload a minute.
     */
    private static final int POLLING_INTERVAL = 1000 * 60; // milliseconds
    private static final String TAG = ReservationActivity.class.getSimpleName();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public ReservationActivity(){
        super(Arrays.asList(FRAGMENT_RES));
    }

    private ReservationsViewModel reservationsViewModel;
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservations);
        // The same instance the fragments get from ViewModelProviders.of(getActivity()).
        reservationsViewModel = ViewModelProviders.of(this).get(ReservationsViewModel.class);
        // Fragments are added before init starts the receiver and polling.
        setupFragments();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start this runs right after the refresh in init, so two reloads are requested.
        refreshTripReservations();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling keeps running while the activity is paused, since onPause stops nothing; it ends
        // only here.
        stopBroadcastReceivers();
        stopPollingTimer();
    }

    @Override
    public void onBackPressed() {
        // Finishes and starts TripsActivity instead of the default back handling.
        this.finish();
        startActivity(new Intent(ReservationActivity.this, TripsActivity.class));
    }

    public void init() {
        setupBroadcastReceivers();
        refreshTripReservations();
        startPollingTimer();
    }

    private void stopBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    }

    private void setupBroadcastReceivers() {
        // Register localReceiver to receive local broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EXPEDITION");
        intentFilter.addAction("ERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, intentFilter);
    }

    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ERROR")) {
                handleBroadcastError(intent);
            } else if (action.equals("EXPEDITION")) {
                handleBroadcastTripReservations(intent);
            }
        }
    };

    private void handleBroadcastError(Intent intent) {
        int errorString = R.string.operation_failure;
        if(intent.hasExtra("error_TYPE")) {
            FailureData.Operation operation = (FailureData.Operation)intent.getSerializableExtra("error_TYPE");
            switch (operation) {
                case LoadExpedition:
                    errorString = R.string.could_not_get_expedition;
                    break;
            }
        }
        boolean isFatal = intent.getBooleanExtra("fatal", false);
        if(isFatal)
            reservationsViewModel.setFailureDataFatal(errorString);
        else
            reservationsViewModel.setFailureData(errorString);
    }

    private void handleBroadcastTripReservations(Intent intent) {
        Expedition expedition = (Expedition)intent.getSerializableExtra("expedition");
        reservationsViewModel.expedition.setValue(expedition);
    }


    public void refreshTripReservations() {
        Expedition expedition = reservationsViewModel.expedition.getValue();
        // The reload is skipped when no expedition is held.
        if(expedition!=null)ApiCall.loadExpedition(this,expedition.getId(),false);
    }

    private void startPollingTimer() {
        Log.i(TAG, "Starting polling timer: " + POLLING_INTERVAL + "ms");
        // A duration of Long.MAX_VALUE keeps the timer ticking for the activity's life, so
        // onFinish is not reached in practice; ticks run on the main thread, where the timer is
        // created.
        timer = new CountDownTimer(Long.MAX_VALUE, POLLING_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                refreshTripReservations();
            }

            @Override
            public void onFinish() {
            }
        };
        timer.start();
    }

    private void stopPollingTimer() {
        Log.i(TAG, "Stopping polling timer");
        // timer is created by init from onCreate, so it is set by the time onDestroy calls this.
        timer.cancel();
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

    private void setupFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Fragments restored after a recreation are dropped, so each one below is there once.
        for (Fragment restored : fragmentManager.getFragments()) transaction.remove(restored);
        // Both fragments go into the same container under the same tag.
        transaction.add(R.id.frameLayout, new FragmentReservations(), FRAGMENT_RES);
        transaction.add(R.id.frameLayout, new ReservationListFragment(), FRAGMENT_RES);
        transaction.commit();
    }

    public enum Layout {
        ;
    }
}
