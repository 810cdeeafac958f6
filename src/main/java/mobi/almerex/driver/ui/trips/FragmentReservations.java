/*
 * Shows one expedition held in the activity-scoped ReservationsViewModel: a header with its name,
 * date-time, setup name and seat count, buttons to add passengers and close it, and a list of only
 * those stops that have reservations. The screen is drawn once when the view is created and again
 * each time the view model's expedition changes. Changes arrive as "EXPEDITION" local broadcasts
 * carrying a serialized expedition, which a swipe-to-refresh requests through ApiCall. "ERROR"
 * broadcasts become a string resource stored as failure data. Receivers are registered once the
 * view exists and unregistered in onDestroy.
 */
package mobi.almerex.driver.ui.trips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.stream.Collectors;

import mobi.almerex.driver.R;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.util.FailureData;
import mobi.almerex.driver.util.UtilsUI;

public class FragmentReservations extends Fragment {

    /**
     * Taken from the activity's provider, so it is the same instance that ReservationActivity and
     * other fragments of that activity use.
     */
    protected ReservationsViewModel reservationsViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here, before onViewCreated, because init and the observers read it there.
        reservationsViewModel = ViewModelProviders.of(getActivity()).get(ReservationsViewModel.class);
        return inflater.inflate(R.layout.fragment_reservations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init needs getView(), which is non-null only after onCreateView has returned; it draws
        // whatever expedition is already held, and the observer covers later changes.
        init();
        setupObservers();
        setupBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered in onDestroy, not with the view, so a broadcast arriving after the view is
        // gone only updates the view model; the observer is tied to the view lifecycle and no
        // longer draws.
        stopBroadcastReceivers();
    }

    private void setupObservers() {
        // Observed with this fragment's view as owner, so the callback goes with the view.
        reservationsViewModel.expedition.observe(getViewLifecycleOwner(), expedition -> {
            drawTable();
        });
    }

    private void init() {
        View view = getView();
        // Read once here and kept by the refresh listener below, so a swipe reloads only if an
        // expedition was already held when the view was created.
        Expedition expedition = reservationsViewModel.expedition.getValue();

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.pullToRefresh);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The spinner is stopped at once; the reloaded expedition comes back later through the
            // "EXPEDITION" broadcast.
            swipeRefreshLayout.setRefreshing(false);
            if (expedition != null)
                ApiCall.loadExpedition(getContext(), expedition.getId(), false);
            Log.i("ContentValues", "init: refreshed on swipe");
        });

        drawTable();
    }

    private void stopBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(localReceiver);
    }

    private void setupBroadcastReceivers() {
        // Register localReceiver to receive local broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EXPEDITION");
        intentFilter.addAction("ERROR");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(localReceiver, intentFilter);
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
        // Kept as the message when the intent has no type or its operation has no case below.
        int errorString = R.string.operation_failure;
        if(intent.hasExtra("error_TYPE")) {
            FailureData.Operation operation = (FailureData.Operation)intent.getSerializableExtra("error_TYPE");
            switch (operation) {
                case LoadExpedition:
                    errorString = R.string.could_not_get_expedition;
                    break;
            }
        }
        // A missing "fatal" extra counts as non-fatal.
        boolean isFatal = intent.getBooleanExtra("fatal", false);
        if(isFatal)
            reservationsViewModel.setFailureDataFatal(errorString);
        else
            reservationsViewModel.setFailureData(errorString);
    }

    private void handleBroadcastTripReservations(Intent intent) {
        Expedition expedition = (Expedition)intent.getSerializableExtra("expedition");
        // Setting the value notifies the observer, which redraws while the view is started;
        // setValue needs the main thread, where LocalBroadcastManager delivers.
        reservationsViewModel.expedition.setValue(expedition);
    }
    public void drawTable() {
        View view = getView();
        Expedition expedition = reservationsViewModel.expedition.getValue();
        // Nothing is drawn until an expedition is held, so the layout keeps its initial content.
        if (expedition == null) return;
        ListView listView = view.findViewById(R.id.stops);
        TextView expeditionNameTextView = view.findViewById(R.id.expedition);
        expeditionNameTextView.setText(expedition.getName() == null ? getActivity().getResources().getString(R.string.no) : expedition.getName());
        View clockView = view.findViewById(R.id.clock);
        clockView.setVisibility(View.VISIBLE);
        TextView vehicleNameTextView = view.findViewById(R.id.title_name);
        vehicleNameTextView.setText(expedition.getStringDateTime());
        TextView routeNameTextView = view.findViewById(R.id.subtitle_name);
        routeNameTextView.setText(expedition.getAvailabilitySetupName());
        View paxIconView = view.findViewById(R.id.pax_icon);
        paxIconView.setVisibility(View.VISIBLE);
        TextView paxNumTextView = view.findViewById(R.id.pax_name);
        paxNumTextView.setText(String.valueOf(expedition.getNumOfSeats()));
        // Example: stops A, B and C where only B has reservations give a list holding B alone.
        List<ExpeditionStop> stops = expedition.getStops().stream().filter(expeditionStop -> !expeditionStop.getReservations().isEmpty()).collect(Collectors.toList());
        Button addPaxButton = view.findViewById(R.id.pax_button);
        addPaxButton.setVisibility(View.VISIBLE);
        // The cast requires the host activity to be a ReservationActivity; the pop-up gets the
        // expedition captured by this draw.
        addPaxButton.setOnClickListener(v -> UtilsUI.showAddPaxPopUpWindow((ReservationActivity) getContext(), view, expedition));
        Button closeExpeditionButton = view.findViewById(R.id.close_expedition_button);
        closeExpeditionButton.setVisibility(View.VISIBLE);
        // The button is shown on every draw, but gets its circular background and is enabled only
        // for a ready or ongoing expedition.
        if (expedition.isReady() || expedition.isOngoing()) {
            closeExpeditionButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_circular, getContext().getTheme()));
            closeExpeditionButton.setEnabled(true);
        }
        closeExpeditionButton.setOnClickListener(v -> UtilsUI.finishExpedition((ReservationActivity) getContext(), view, expedition));
        StopAdapter existingArrayAdapter = (StopAdapter) listView.getAdapter();
        // On the first draw the list has no adapter, so getCount is 0 and this loop does nothing.
        for (int i = 0; i < listView.getCount(); i++) {
            ExpeditionStop item = existingArrayAdapter.getItem(i);
            existingArrayAdapter.remove(item);
        }
        // Each draw replaces the old adapter with a new one over the filtered stops.
        StopAdapter newArrayAdapter = new StopAdapter(view.getContext(), stops);
        listView.setAdapter(newArrayAdapter);
    }
}
