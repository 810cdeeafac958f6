package mobi.almerex.driver.ui.trips;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.ui.MultipleFragmentsActivity;
import mobi.almerex.driver.ui.menu.MenuActivity;
import mobi.almerex.driver.util.FailureData;
import mobi.almerex.driver.util.Utils;

/**
 * Activity in charge of showing the different trip options once the user has logged in.
 */
public class TripsActivity extends MultipleFragmentsActivity {

	private TripsViewModel tripsViewModel;

	private static final String FRAGMENT_TRIPS = "F_TRIPS";

	public enum Layout {
		;
	}

	private static final String TAG = TripsActivity.class.getSimpleName();
	/**
	 * Milliseconds, so the later trips refresh once a minute.
	 */
	private static final int POLLING_INTERVAL = 60000;

	private CountDownTimer timer;
	/**
	 * Static, so this main-looper handler is shared by every instance of the activity.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public TripsActivity() {
		super(Arrays.asList(FRAGMENT_TRIPS));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trips);
		// creamos el viewModel
		tripsViewModel = ViewModelProviders.of(this).get(TripsViewModel.class);
		setupFragments();
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// init already made one refresh, so the first resume after onCreate asks for later trips
		// twice.
		refreshLaterExpeditions();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver stays registered from onCreate to onDestroy, so broadcasts still arrive
		// while the activity is paused.
		stopBroadcastReceivers();
		stopPollingTimer();
	}

	@Override
	public void onBackPressed() {
		// Back finishes this screen and opens MenuActivity rather than returning to whatever
		// screen came before it.
		finish();
		startActivity(new Intent(this, MenuActivity.class));
	}

	/**
	 * Inicializamos el broadcast con el timer para refrescar las expediciones y revisar si hay notificaciones
	 */
	public void init() {
		setupBroadcastReceivers();
		refreshLaterExpeditions();
		startPollingTimer();

		//Check push notifications permission for android 13+
		if (!Utils.checkNotificationsPermission(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestNotificationsPermission();
		}
	}

	private void requestNotificationsPermission() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.POST_NOTIFICATIONS},
				1);
	}

	/**
	 * Stop listening to the registered broadcast receivers.
	 */
	private void stopBroadcastReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
	}

	/**
	 * Method to set up broadcast receivers for activity events.
	 */
	private void setupBroadcastReceivers() {

		// crea un filtro para recibir eventos
		IntentFilter tripsFilter = new IntentFilter();
		// These action names have to match the actions broadcast for this activity, or nothing
		// arrives here.
		tripsFilter.addAction("LATER_EXPEDITIONS");
		tripsFilter.addAction("ERROR");
		//Register receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, tripsFilter);
	}

	/**
	 * Broadcast receiver that listens to error and later-expeditions intents.
	 */
	private BroadcastReceiver localReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// obtiene la acción
			String action = intent.getAction();
			// comprueba el tipo de acción
			if (action.equals("ERROR")) {
				handleBroadcastError(intent);
			} else if (action.equals("LATER_EXPEDITIONS")) {
				handleBroadcastLaterExpeditions(intent);
			}
		}
	};

	/**
	 * Method to handle incoming errors.
	 *
	 * @param intent
	 */
	private void handleBroadcastError(Intent intent) {

		// Falls back to the generic failure message when there is no error type or the operation
		// is not recognised.
		int resourceID;

		// comprueba el tipo de respuesta key 'error_TYPE'
		if (intent.hasExtra("error_TYPE")) {

			FailureData.Operation operation =
					(FailureData.Operation) intent.getSerializableExtra("error_TYPE");

			switch (operation) {
				case LoadLaterExpeditions:
					resourceID = R.string.could_not_get_later_expeditions;
					break;
				default:
					resourceID = R.string.operation_failure;
			}
		} else {
			resourceID = R.string.operation_failure;
		}

		// When the intent has no "fatal" extra, the failure is handled as non-fatal.
		if (intent.getBooleanExtra("fatal", false)) {

			tripsViewModel.setFailureDataFatal(resourceID);
		} else {
			tripsViewModel.setFailureData(resourceID);
		}
	}

	/**
	 * Method to handle incoming later trips.
	 *
	 * @param intent
	 */
	@SuppressWarnings("unchecked")
	private void handleBroadcastLaterExpeditions(Intent intent) {

		// obtiene la lista
		List<Expedition> laterExpeditions = (List<Expedition>) intent.getSerializableExtra("later_expeditions");
		// Whatever the extra holds, null included, replaces the current list; setValue requires
		// the main thread, which is where onReceive runs.
		tripsViewModel.laterExpeditions.setValue(laterExpeditions);
	}

	/**
	 * Convenience method to request to fetch later trips.
	 */
	public void refreshLaterExpeditions() {
		// obtener vehicle_code del almacenamiento
		String code = AppPreferences.instance(this).getVehicleCode();
		ApiCall.getLaterExpeditions(this, code, false, false);
	}

	/**
	 * Starts a timer that refreshes the later trips on every tick.
	 */
	private void startPollingTimer() {
		Log.i(TAG, "Starting polling timer: " + POLLING_INTERVAL + "ms");
		// With Long.MAX_VALUE as the duration, the timer effectively never finishes and ticks
		// every POLLING_INTERVAL until it is cancelled.
		timer = new CountDownTimer(Long.MAX_VALUE, POLLING_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
				refreshLaterExpeditions();
			}

			@Override
			public void onFinish() {
				//Do nothing.
			}
		};
		timer.start();
	}

	/**
	 * Stops polling timer.
	 */
	private void stopPollingTimer() {
		Log.i(TAG, "Stopping polling timer");
		// Cancelling stops polling. The replacement timer built below is never started, so it
		// schedules nothing.
		timer.cancel();
		timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				cancel();
			}

			@Override
			public void onFinish() {
				//Do nothing.
			}
		};
	}

	/**
	 * Setup. Extend MF activity
	 */
	private void setupFragments() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Fragments restored after a recreation are dropped, so each one below is there once.
		for (Fragment restored : fragmentManager.getFragments()) transaction.remove(restored);
		transaction.add(R.id.frameLayout, new FragmentTrips(), FRAGMENT_TRIPS);
		// Both fragments go into the same container under the same tag, so a lookup by
		// FRAGMENT_TRIPS finds only one of them.
		transaction.add(R.id.frameLayout, new TripListFragment(), FRAGMENT_TRIPS);
		transaction.commit();
	}

}
