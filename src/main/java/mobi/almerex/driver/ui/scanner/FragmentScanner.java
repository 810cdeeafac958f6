/*
 * Scanner screen that lists the reservations of the current expedition, through a ScannerViewModel
 * shared at activity scope. API results arrive as local broadcasts: errors become failure data,
 * expedition broadcasts set the expedition or the no-expedition state, and reservation broadcasts
 * replace the list when it has changed. A LiveData observer redraws the table whenever the
 * reservations change, and pull-to-refresh asks the API again, with answers coming back through
 * the same broadcasts. The receiver is registered in onViewCreated and unregistered in onDestroy.
 */
package mobi.almerex.driver.ui.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStatus;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.ui.menu.MenuActivity;
import mobi.almerex.driver.util.FailureData;
import mobi.almerex.driver.util.Utils;

public class FragmentScanner extends Fragment {

    /**
     * Assigned in onCreateView from the activity's ViewModel provider, so fragments of the same
     * activity share this instance.
     */
    protected ScannerViewModel scannerViewModel;
    /* Local receiver */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the three actions registered in setupBroadcastReceivers are handled; any other
            // action falls through unhandled.
            if (action.equals("ERROR"))              handleBroadcastError(intent);
            else if (action.equals("RESERVATIONS"))  handleBroadcastReservations(intent);
            else if (action.equals("EXPEDITION"))  handleBroadcastExpedition(intent);
        }
    };


    /* Lifecycle --------------------------------------------------------------------------------- */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scannerViewModel = ViewModelProviders.of(super.getActivity()).get(ScannerViewModel.class);
        return inflater.inflate(R.layout.fragment_scanner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        setupObservers();
        setupBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopBroadcastReceivers();
    }

    private void setupObservers() {
        // Observes with this fragment's view as owner, so the table is redrawn for as long as the
        // view lives.
        scannerViewModel.reservations.observe(getViewLifecycleOwner(), reservations -> drawTable());
    }


    /* Logic initialisation */

    private void init() {
        View view = getView();

        // Go back to the menu
        View menuButton = view.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(e -> {
            // Finishes this activity before starting a new MenuActivity, so the scanner does not
            // stay beneath the menu.
            getActivity().finish();
            startActivity(new Intent(getActivity(), MenuActivity.class));
        });

        // Pull-to-refresh
        final SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() -> {
            // The spinner is cleared at once rather than on completion, because results arrive
            // later as broadcasts.
            pullToRefresh.setRefreshing(false);
            // Reservations are requested only once an expedition is known, because the request
            // needs its id; the next expedition is requested every time, by the stored vehicle
            // code.
            if (scannerViewModel.expedition.getValue() != null) ApiCall.getReservations(getContext(), scannerViewModel.expedition.getValue().getId(), false);
            ApiCall.loadNextExpedition(getContext(), AppPreferences.instance(getContext()).getVehicleCode(), false);
            Log.i("ContentValues", "init: refreshed on swipe");
        });

        // Draws whatever the view model already holds, for example after the view is recreated.
        drawTable();
    }


    /* Local Broadcast Receivers */

    private void stopBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(localReceiver);

    }

    private void setupBroadcastReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EXPEDITION");
        intentFilter.addAction("RESERVATIONS");
        intentFilter.addAction("ERROR");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(localReceiver, intentFilter);
    }

    private void handleBroadcastError(Intent intent) {
        // Fallback message, kept when the intent has no operation type or its type is not one of
        // the four mapped below.
        int error = R.string.operation_failure;
        // Try to extract error type
        if (intent.hasExtra("error_TYPE")) {
            FailureData.Operation operation = (FailureData.Operation) intent.getSerializableExtra("error_TYPE");
            switch (operation) {
                case StartExpedition: error = R.string.could_not_start_expedition; break;
                case CloseExpedition: error = R.string.could_not_close_expedition; break;
                case SetDriver:       error = R.string.could_not_set_expedition_driver; break;
                case LoadExpedition:  error = R.string.could_not_get_expedition; break;
            }
        }
        // The fatal flag only chooses which view model setter receives the message id.
        if (intent.getBooleanExtra("fatal", false)) scannerViewModel.setFailureDataFatal(error);
        else scannerViewModel.setFailureData(error);
    }

    private void handleBroadcastExpedition(Intent intent) {
        // Read before the no-expedition check, so it can be null when that extra is present.
        Expedition expedition = (Expedition) intent.getSerializableExtra("expedition");
        Expedition oldExpedition = scannerViewModel.expedition.getValue();
        // If intent contains 'no_expedition' signal, expedition will be null
        if (intent.hasExtra("no_expedition")) {
            // The no-expedition extra wins over any expedition in the intent and leaves the stored
            // expedition unchanged.
            scannerViewModel.setState(ScannerViewModel.State.NoExpedition);
            return;
        }
        // Ignore any unforeseen state
        if (!(expedition.getStatus().equals(ExpeditionStatus.Ready) || expedition.getStatus().equals(ExpeditionStatus.Ongoing))) return;
        // Update only while loading or if the expedition changed
        if ((scannerViewModel.state.getValue() != ScannerViewModel.State.Loading) && !Utils.expeditionChanged(oldExpedition, expedition)) return;
        // Reached only for a Ready or Ongoing expedition that arrives while the state is Loading
        // or that differs from the current one per Utils.expeditionChanged; for example, a refresh
        // returning the same expedition outside Loading was dropped above and triggers no
        // observer.
        scannerViewModel.expedition.setValue(expedition);
    }

    private void handleBroadcastReservations(Intent intent) {
        List<Reservation> reservations = (List<Reservation>) intent.getSerializableExtra("reservations");
        // An unchanged list is dropped, so the table is not redrawn for nothing.
        if (!Utils.reservationsChanged(scannerViewModel.reservations.getValue(), reservations)) return;

        // Setting the value fires the observer from setupObservers, which calls drawTable.
        scannerViewModel.reservations.setValue(reservations);
    }


    /* General logic */

    public void drawTable() {
        View view = getView();
        List<Reservation> reservations = scannerViewModel.reservations.getValue();
        // On the first draw the list has no adapter, so getCount() is 0 and the loop below never
        // uses the null cast result; otherwise items are removed from the last position down, e.g.
        // three rows go at 2, then 1, then 0, so positions not yet removed stay valid.
        ListView listView = view.findViewById(R.id.listView);

        // Construct the data source
        ReservationAdapter arrayAdapter = (ReservationAdapter) listView.getAdapter();

        // Clear Array
        for (int i = listView.getCount() - 1; i >= 0; i--)
            arrayAdapter.remove(arrayAdapter.getItem(i));

        // When reservations are null the emptied adapter stays attached, so the table shows no
        // rows.
        if (reservations != null) {
            // A fresh adapter over a copy of the model list replaces the old one on every redraw,
            // so clearing the table never empties the model.
            arrayAdapter = new ReservationAdapter(getActivity(), new ArrayList<>(reservations));
            // Attach the adapter to a ListView
            listView.setAdapter(arrayAdapter);
        }

    }

}
