/*
 * Shows the detailed view of the current expedition: a title bar, either a waiting countdown or
 * passenger counters, and a timeline list of its stops, all driven by the activity-scoped
 * MainViewModel. After the view is created, it looks up views, wires click listeners and builds
 * the RecyclerView, and only then observes the remaining time, the current stop and the state. A
 * state change rebuilds the timeline from the expedition's stops. It then marks each stop as
 * passed, current or upcoming around the current stop and refreshes that stop's counters. The list
 * follows the current stop until the user drags it, and the auto-scroll button turns following
 * back on.
 */
package mobi.almerex.driver.ui.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import mobi.almerex.driver.R;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.model.TimeLineModel;
import mobi.almerex.driver.util.UtilsDateTime;
import mobi.almerex.driver.util.UtilsUI;

public class FragmentMainDetailed extends Fragment {


    private final String TAG = "FragmentMainDetailed";
    //Views
    private TextView expeditionNameView;
    private Toolbar toolbar;
    private View waitingView;
    private TextView waitingTimeView;
    private View passengersDataView;
    private Button inPassengersBtn;
    private Button outPassengersBtn;
    private RecyclerView recyclerView;
    private FloatingActionButton enableAutoScrollButton;

    /**
     * Backing list handed to the adapter; it is cleared and refilled in place, followed by
     * notifyDataSetChanged, whenever the timeline is rebuilt.
     */
    private List<TimeLineModel> mDataList = new ArrayList<>();

    //TimeLine Related
    private LinearLayoutManager mLayoutManager;
    private TimeLineAdapter mAdapter;
    //View Model
    private MainViewModel mainViewModel;
    /**
     * Set while the user drags the timeline and cleared by the auto-scroll button; while it is
     * set, updateScrollPosition does not move the list.
     */
    boolean manualScroll;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_detailed, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

        // Top Bar
        expeditionNameView = view.findViewById(R.id.expedition);
        toolbar = view.findViewById(R.id.toolbar);


        //Waiting Extra Data
        waitingView = view.findViewById(R.id.waiting_data);
        waitingTimeView = view.findViewById(R.id.waiting_time);

        //Stops List
        recyclerView = view.findViewById(R.id.recyclerView);
        passengersDataView = view.findViewById(R.id.passengers_data);
        // Passengers Counts Buttons
        inPassengersBtn = view.findViewById(R.id.in_passengers);
        outPassengersBtn = view.findViewById(R.id.out_passengers);

        enableAutoScrollButton = view.findViewById(R.id.auto_scroll);


        // Map padding on tablets
        if (UtilsUI.isTablet(getContext())) {
            FragmentMap mapFragment = (FragmentMap) getChildFragmentManager().findFragmentById(R.id.map_fragment);
            if(mapFragment != null) {
                mapFragment.setTopPadding(getResources().getInteger(R.integer.map_padding_default));
            } else  {
                Log.w(TAG, "WE ARE IN A TABLET BUT COULD NOT FIND MAP_FRAGMENT!");
            }

        }



        View topBar = view.findViewById(R.id.top_bar);
        topBar.setElevation(10f);

        toolbar.inflateMenu(R.menu.ongoing);

        UtilsUI.setToolbarIconColor(getActivity(), toolbar ,R.color.color1);


        // Listeners and the RecyclerView are set up before the observers because the observer
        // handlers use the adapter, the buttons and the toolbar prepared here.
        setupListeners();
        setupRecyclerView();

        setupObservers();
    }


    @Override
    public void onResume() {
        super.onResume();
        // setLayout and updateScrollPosition both read the expedition, so they are skipped until
        // the view model holds one.
        if(isReady()) {
            setLayout();
            updateScrollPosition();
        }
    }



    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible again, it re-applies the layout and re-runs the current-stop
        // handling, which also recenters the list.
        if(!hidden) {
            setLayout();
            onCurrentStopChanged(mainViewModel.currentExpeditionStop.getValue());
        }
    }

    private void setupListeners() {

        View rootView = getView();
        MainActivity mainActivity = (MainActivity) getActivity();

        toolbar.setOnMenuItemClickListener(mainActivity);

        rootView.findViewById(R.id.show_compact_view).setOnClickListener((View view) -> {
            mainActivity.show(MainActivity.Layout.Default);
        });

        // Both passenger actions need a current stop and do nothing without one; the expedition id
        // is then read without a null check, so an expedition is expected whenever a current stop
        // exists.
        rootView.findViewById(R.id.missing_passengers).setOnClickListener(v -> {
            ExpeditionStop currentStop = mainViewModel.currentExpeditionStop.getValue();
            if (currentStop == null) {
                return;
            }

            long expeditionId = mainViewModel.expedition.getValue().getId();
            long stopId = currentStop.getId();
            ((MainActivity)getActivity()).showReportPassengersDialog(expeditionId, stopId);
        });

        rootView.findViewById(R.id.add_in_passenger).setOnClickListener(view -> {
            ExpeditionStop currentStop = mainViewModel.currentExpeditionStop.getValue();
            if (currentStop == null) {
                return;
            }

            long expeditionId = mainViewModel.expedition.getValue().getId();
            long stopId = currentStop.getId();

            ((MainActivity) getActivity()).sendNewPassenger(getView(), expeditionId, stopId);
        });

        // Skipping a stop is allowed only for an ongoing expedition with a current stop; the view
        // model is updated first, then ApiCall.realTime is called with the expedition and stop
        // ids.
        rootView.findViewById(R.id.avoid_stop).setOnClickListener(v -> {
            Expedition expedition = mainViewModel.expedition.getValue();
            ExpeditionStop currentStop = mainViewModel.currentExpeditionStop.getValue();
            if (expedition != null && expedition.isOngoing() && currentStop != null) {
                mainViewModel.avoidStop();
                ApiCall.realTime(expedition.getId(), currentStop.getId());
            }
        });


        // Re-enables following: clears the manual flag, hides this button and recenters on the
        // current stop at once.
        enableAutoScrollButton.setOnClickListener((event)->{
            manualScroll = false;
            enableAutoScrollButton.setVisibility(View.INVISIBLE);
            updateScrollPosition();
        });

    }

    /**
     * The layout and scroll code dereference the expedition, so this check guards them.
     */
    private boolean isReady() {
        return mainViewModel.expedition.getValue() != null;
    }

    /**
     * Walks the adapter in order: entries before the one whose stop id matches become Passed, the
     * match becomes Current and its counters are shown, and later entries become Upcoming. For
     * stops A, B, C, D with C current, this gives Passed, Passed, Current, Upcoming. If no id
     * matches, every entry ends up Passed. Ids are compared with equals, so equal values held in
     * distinct objects still match.
     */
    private void onCurrentStopChanged(ExpeditionStop currentStop) {
        if(currentStop == null) {
            return;
        }
        boolean passed = false;
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            TimeLineModel model = mAdapter.get(i);

            if (model.getExpeditionStop().getId().equals(currentStop.getId())) {
                model.setStatus(TimeLineModel.Status.Current);
                setCurrentStopData(currentStop);
                passed = true;
            } else {
                if (!passed) {
                    model.setStatus(TimeLineModel.Status.Passed);
                } else {
                    model.setStatus(TimeLineModel.Status.Upcoming);
                }
            }
        }

        mAdapter.notifyDataSetChanged();

        // The scroll runs only after the statuses are set, so the adapter can find the Current
        // entry, and only when an expedition is loaded.
        if(isReady()) {
            updateScrollPosition();
        }
        
  
    }


    private void setupObservers() {



        // Each new remaining time in milliseconds is formatted and written into the waiting
        // countdown.
        mainViewModel.remainingTimeToExpeditionMs.observe(getViewLifecycleOwner(), (Long remainingTimeMs) -> {
            waitingTimeView.setText(UtilsDateTime.formatReadyTime(remainingTimeMs));
        });

        mainViewModel.currentExpeditionStop.observe(getViewLifecycleOwner(), (ExpeditionStop currentStop)-> {
            onCurrentStopChanged(currentStop);
        });

        mainViewModel.state.observe(getViewLifecycleOwner(), (MainViewModel.State state)-> {
            onStateChanged(state);
        });
    }


    private void onStateChanged(MainViewModel.State state) {
        // For any expedition state the steps run in this order: rebuild the list, mark the current
        // stop on the new entries, then refresh the title and layout. NoExpedition hands back to
        // the activity's default layout, and Loading is ignored.
        switch (state) {
            case ExpeditionWaiting:
            case ExpeditionOngoing:
            case ExpeditionReady:
                setDataListItems();
                onCurrentStopChanged(mainViewModel.currentExpeditionStop.getValue());
                setTopBar();
                setLayout();
                break;
            case NoExpedition:
                ((MainActivity)getActivity()).show(MainActivity.Layout.Default);
                break;
        }
    }

    private void setupRecyclerView() {

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);


        mAdapter = new TimeLineAdapter(getActivity(), mDataList);
        recyclerView.setAdapter(mAdapter);


        // Watches touches without consuming them; it returns false, so the list still scrolls
        // normally. A down or move event seen while the list is already dragging switches to
        // manual scrolling and shows the auto-scroll button.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getAction();
                switch(action) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        if(rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                            manualScroll = true;
                            enableAutoScrollButton.setVisibility(View.VISIBLE);
                        }

                }
                return false;
            }


            @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
        });

    }


    private void setTopBar() {

        Expedition expedition = mainViewModel.expedition.getValue();
        expeditionNameView.setText(expedition.getName());
    }


    private void setDataListItems() {

        // Each stop's code is set to an empty string before it is wrapped, and every entry starts
        // as Upcoming until onCurrentStopChanged marks it. The first and last entries are flagged
        // as initial and final stops; with a single stop, the same entry gets both flags.
        mDataList.clear();

        for(ExpeditionStop stop : mainViewModel.expedition.getValue().getStops()) {
            stop.setCode("");
            mDataList.add(new TimeLineModel(stop,TimeLineModel.Status.Upcoming));
        }

        mDataList.get(0).setInitialStop(true);
        mDataList.get(mDataList.size()-1).setFinalStop(true);

        mAdapter.notifyDataSetChanged();
    }

    private void setLayout() {

        // Open and Ready expeditions show the waiting countdown with the toolbar hidden; Ongoing
        // shows the toolbar and the passenger counters. Other statuses leave visibility as it is.
        Expedition expedition = mainViewModel.expedition.getValue();
        switch (expedition.getStatus()) {
            case Open:
            case Ready:
                toolbar.setVisibility(View.INVISIBLE);
                waitingView.setVisibility(View.VISIBLE);
                passengersDataView.setVisibility(View.GONE);
                break;
            case Ongoing:
                toolbar.setVisibility(View.VISIBLE);
                waitingView.setVisibility(View.GONE);
                passengersDataView.setVisibility(View.VISIBLE);
                // inflateMenu adds items to the existing menu, so the menu is cleared first to
                // keep repeated calls from duplicating entries.
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.ongoing);
                break;
        }

    }

    private void updateScrollPosition() {
        
        //if manual Scroll, we do not center in the current item automatically
        if(manualScroll) return;

        switch(mainViewModel.state.getValue()) {
            case Loading:
            case NoExpedition:
                return;
            default:
                // visibleItems is the distance between the first and last completely visible
                // positions, e.g. positions 2 to 6 give 4. When both calls return the same
                // position the result is 0 and nothing is scrolled; the same holds when no entry
                // is Current.
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                int visibleItems = layoutManager.findLastCompletelyVisibleItemPosition() - firstCompletelyVisible;

                int indexCurrentStop = mAdapter.getPositionByStatus(TimeLineModel.Status.Current);

                if(visibleItems == 0 || indexCurrentStop <= -1 ){
                    return;
                }
                // The scroll is posted to run later, and manualScroll is checked again inside
                // because the user may start dragging before the post runs.
                recyclerView.post(() -> {
                    int pos = indexCurrentStop;

                    if (manualScroll) {
                        return;
                    }

                    //Si el indice excede lo ultima posicion visible o la cantidad de items, ponemos el currentStop en la parte inferior
                    if (pos >= firstCompletelyVisible) {
                        // With the first visible position at 2, visibleItems at 4 and the current
                        // stop at 5, the target becomes 5 + 4 - 2 = 7, two rows past the current
                        // stop. A current stop above the first visible position is scrolled to
                        // directly.
                        pos = pos + visibleItems - 2;
                        //Evitamos excedernos del tamaño original
                        // Clamped to the list, e.g. 10 items and a target of 12 gives 9, and a
                        // target of -1 (first stop current, one visible item) gives 0.
                        pos = Math.max(0, Math.min(pos, mAdapter.getItemCount() - 1));
                    }
                    recyclerView.smoothScrollToPosition(pos);
                });
        }
    }


    /**
     * The in button shows the count in a grey empty style when it is below 1, and otherwise as "+
     * n" in the in style, e.g. 3 gives "+ 3". It opens a popup of the stop's reservations only
     * when the count is positive and the stop has reservations; otherwise its listener is removed.
     */
    private void setCurrentStopData(ExpeditionStop stop) {

        MainActivity mainActivity = ((MainActivity)getActivity());


        // Updates In Passengers Buttons

        if(stop.getPassengersIn() < 1) {
            inPassengersBtn.setBackground(getResources().getDrawable(R.drawable.text_round_corners_empty));
            inPassengersBtn.setTextColor(getResources().getColor(R.color.grey));
            inPassengersBtn.setText(String.valueOf(stop.getPassengersIn()));
        } else {
            inPassengersBtn.setBackground(getResources().getDrawable(R.drawable.text_round_corners_in));
            inPassengersBtn.setTextColor(getResources().getColor(R.color.color1));
            inPassengersBtn.setText(String.format("+ %d",stop.getPassengersIn()));
        }

        if(stop.getPassengersIn() <= 0 || stop.getReservations() == null || stop.getReservations().isEmpty()) {
            inPassengersBtn.setClickable(false);
            inPassengersBtn.setOnClickListener(null);
        } else {
            inPassengersBtn.setOnClickListener((View view) -> {
                UtilsUI.showUsersPopUpWindowByStop(mainActivity,mainActivity.findViewById(R.id.frameLayout), stop);
            });
        }

        // Updates Out Passengers Buttons
        if( stop.getPassengersOut() < 1) {
            // The out button mirrors this with "- n", e.g. 2 gives "- 2".
            outPassengersBtn.setBackground(getResources().getDrawable(R.drawable.text_round_corners_empty));
            outPassengersBtn.setTextColor(getResources().getColor(R.color.grey));
            outPassengersBtn.setText(String.valueOf(stop.getPassengersOut()));
        } else {
            outPassengersBtn.setBackground(getResources().getDrawable(R.drawable.text_round_corners_out));
            outPassengersBtn.setTextColor(getResources().getColor(R.color.color1));
            outPassengersBtn.setText(String.format("- %d", stop.getPassengersOut()));

        }
        // Only a positive out count gets a popup. The popup uses a temporary ExpeditionStop
        // carrying the stop's name and the expedition's out reservations for this stop id,
        // computed when the button is set up rather than on each click.
        if(stop.getPassengersOut() <= 0) {
            outPassengersBtn.setClickable(false);
            outPassengersBtn.setOnClickListener(null);
        }
        else {
            List<Reservation> reservations = mainViewModel.expedition.getValue().getOutReservations(stop.getId());

            ExpeditionStop outStop = new ExpeditionStop();
            outStop.setReservations(reservations);
            outStop.setName(stop.getName());

            outPassengersBtn.setOnClickListener((View view) -> {
                UtilsUI.showUsersPopUpWindowByStop(mainActivity,mainActivity.findViewById(R.id.frameLayout), outStop);
            });

        }

    }
}
