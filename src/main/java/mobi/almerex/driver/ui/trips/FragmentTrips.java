/*
 * Lists upcoming expeditions from the activity-scoped TripsViewModel under date headers, using
 * "today", "tomorrow" and "past tomorrow" for the next three calendar days. A swipe asks ApiCall
 * for the list with the vehicle code from AppPreferences. The result comes back as a
 * "LATER_EXPEDITIONS" local broadcast and is stored in the view model only while it holds no list.
 * Each change of that list redraws the table and, when the activity's intent carries an
 * "expedition-id", opens the users pop-up for the matching expedition, then overwrites the id so
 * the pop-up opens only once. "ERROR" broadcasts become failure data on the view model.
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
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.util.FailureData;
import mobi.almerex.driver.util.UtilsUI;

public class FragmentTrips extends Fragment {
    protected TripsViewModel tripsViewModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tripsViewModel = ViewModelProviders.of(getActivity()).get(TripsViewModel.class);
        return inflater.inflate(R.layout.fragment_trips, container, false);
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
        // The activity's intent is read once; the observer below reads and updates this same
        // object.
        Intent intent = getActivity().getIntent();
        tripsViewModel.laterExpeditions.observe(getViewLifecycleOwner(), laterExpeditions -> {
            drawTable();
            if (intent.hasExtra("expedition-id")) {
                Long expeditionId = getActivity().getIntent().getExtras().getLong("expedition-id");
                Expedition expedition = laterExpeditions.stream().filter(candidate -> candidate.getId().equals(expeditionId)).findFirst().orElse(null);
                if (expedition != null) {
                    // Shown only when the expedition is in the list; an id not in the list leaves
                    // the extra in place, and it is tried again on the next update.
                    UtilsUI.showUsersPopUpWindowByExpedition(getActivity(),getView(), expedition);
                    // Replacing the id with 0 means later list updates no longer find this
                    // expedition, so the pop-up is not shown again.
                    intent.putExtra("expedition-id", 0);
                }
            }
        });
    }

    private void init() {
        View view = getView();
        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() -> {
            // The spinner stops at once; the new list arrives later by broadcast.
            pullToRefresh.setRefreshing(false);
            ApiCall.getLaterExpeditions(getContext(), AppPreferences.instance(getContext()).getVehicleCode(),false,false);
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
        intentFilter.addAction("LATER_EXPEDITIONS");
        intentFilter.addAction("ERROR");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(localReceiver, intentFilter);
    }

    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ERROR")) {
                handleBroadcastError(intent);
            } else if (action.equals("LATER_EXPEDITIONS")) {
                handleBroadcastLaterExpeditions(intent);
            }
        }
    };

    private void handleBroadcastError(Intent intent) {
        int errorString = R.string.operation_failure;
        if(intent.hasExtra("error_TYPE")) {
            FailureData.Operation operation = (FailureData.Operation)intent.getSerializableExtra("error_TYPE");
            switch (operation) {
                case LoadLaterExpeditions:
                    errorString = R.string.could_not_get_later_expeditions;
                    break;
            }
        }
        boolean isFatal = intent.getBooleanExtra("fatal", false);
        if (isFatal)
            tripsViewModel.setFailureDataFatal(errorString);
        else
            tripsViewModel.setFailureData(errorString);
    }

    private void handleBroadcastLaterExpeditions(Intent intent) {
        List<Expedition> laterExpeditions = (List<Expedition>) intent.getSerializableExtra("later_expeditions");
        // Only the first list is stored; while the view model holds one, later broadcasts,
        // including those that follow a swipe, leave it unchanged.
        if(tripsViewModel.laterExpeditions.getValue() == null) {
            tripsViewModel.laterExpeditions.setValue(laterExpeditions);
        }
    }

    public void drawTable() {
        View view = getView();
        List<Expedition> laterExpeditions = tripsViewModel.laterExpeditions.getValue();
        ListView listView = view.findViewById(R.id.listView);
        // The old adapter is emptied before a new one is built; with no adapter set, getCount is 0
        // and nothing is removed.
        TripAdapter existingArrayAdapter = (TripAdapter) listView.getAdapter();
        for (int i = 0; i < listView.getCount(); i++) {
            // Keeps getItem in range while items are being removed.
            if(i<existingArrayAdapter.getCount()) {
                SectionListItem item = existingArrayAdapter.getItem(i);
                existingArrayAdapter.remove(item);
            }
        }
        // With no list held, the old adapter stays in place, emptied.
        if (laterExpeditions != null) {
            List<SectionListItem> sectionListItems = new ArrayList<>();
            for (Expedition expedition : laterExpeditions) {
                // The expedition's own date stays as the title when it is in the past or three or
                // more days ahead.
                String dateTitle = expedition.getDate();
                // Both times are taken in the device's zone, so days are compared by local
                // calendar date.
                LocalDateTime expDate = LocalDateTime.ofInstant(expedition.getDateTime().toInstant(), ZoneId.systemDefault());
                LocalDateTime today = LocalDateTime.ofInstant(Calendar.getInstance().toInstant(), ZoneId.systemDefault());
                // Calendar days between today and the expedition, also across a year change
                long daysAhead = ChronoUnit.DAYS.between(today.toLocalDate(), expDate.toLocalDate());
                // Example: read at 23:50, an expedition at 00:30 the next day is 1 day ahead and
                // titled tomorrow, though only 40 minutes away.
                if (daysAhead == 0) {
                    dateTitle = getString(R.string.today);
                } else if (daysAhead == 1) {
                    dateTitle = getString(R.string.tomorrow);
                } else if (daysAhead == 2) {
                    dateTitle = getString(R.string.past_tomorrow);
                }
                String finalDateTitle = dateTitle;
                // A section header is added only once per date title
                boolean dateTitleAbsent = sectionListItems.stream().noneMatch(item -> finalDateTitle.equals(item.getDateTitle()));
                // Each expedition goes under the header added last, so grouping by date works only
                // when the list arrives in date order; today, tomorrow, today gives two headers,
                // with the third expedition under tomorrow.
                if(dateTitleAbsent)
                    sectionListItems.add(new SectionListItem(dateTitle));
                sectionListItems.add(new SectionListItem(expedition));
            }
            TripAdapter newArrayAdapter = new TripAdapter(getActivity(), sectionListItems);
            listView.setAdapter(newArrayAdapter);
        }
    }
}
