/*
 * Runs the screen shown while an expedition is under way. Views are looked up once after the view
 * exists and filled with placeholders. update then repaints them each time the activity-scoped
 * view model publishes a new current stop. The action buttons read the expedition and current stop
 * from that view model at click time and hand off to MainActivity, which hosts the detailed
 * layout, the dialogs and the toolbar menu. The avoid-stop button also tells the view model to
 * skip the stop and sends a real-time call carrying both ids.
 */
package mobi.almerex.driver.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import mobi.almerex.driver.R;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.util.UtilsUI;

public class OngoingFragment extends Fragment {

    private MainViewModel mainViewModel;

    private TextView nextStopView;
    private TextView nextStopTime;

    private Button btnInPassengers;
    private Button btnOutPassengers;

    private Toolbar toolbar;
    private Button btnDetails;
    private Button btnReport;
    private Button btnNewPassenger;

    private Button btnAvoidStop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view model comes from the activity, not this fragment, so every main fragment sees
        // the same expedition and stop. It must be assigned here, before init registers observers
        // on it.
        mainViewModel =
                ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        return inflater.inflate(R.layout.partial_main_ongoing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();

    }

    private void init() {
        View view = getView();
        // The cast assumes the host is MainActivity, whose methods the click handlers and the
        // toolbar listener rely on.
        MainActivity parent = (MainActivity) getActivity();

        nextStopView = view.findViewById(R.id.next_stop);
        nextStopTime = view.findViewById(R.id.next_stop_time);
        btnInPassengers = view.findViewById(R.id.in_passengers);
        btnOutPassengers = view.findViewById(R.id.out_passengers);
        toolbar = view.findViewById(R.id.toolbar);
        btnDetails = view.findViewById(R.id.show_detailed_view);
        btnReport = view.findViewById(R.id.report);
        btnNewPassenger = view.findViewById(R.id.new_passenger);
        btnAvoidStop = view.findViewById(R.id.avoid_stop);

        // --- view initializations with default data
        nextStopView.setText("-");
        // These placeholders stay until the first non-null current stop reaches update.
        nextStopTime.setText("");
        btnInPassengers.setText("-");
        btnOutPassengers.setText("-");

        // No data is passed; MainActivity alone decides what the detailed layout shows.
        btnDetails.setOnClickListener(view2 -> {
            parent.show(MainActivity.Layout.Detailed);
        });

        btnReport.setOnClickListener(view2 -> {
            // Like the avoid-stop action, these two handlers do nothing until an expedition and a
            // current stop are set.
            Expedition expedition = mainViewModel.expedition.getValue();
            ExpeditionStop expeditionStop = mainViewModel.currentExpeditionStop.getValue();
            if (expedition != null && expeditionStop != null) parent.showReportPassengersDialog(expedition.getId(), expeditionStop.getId());
        });

        btnNewPassenger.setOnClickListener(view2 -> {
            Expedition expedition = mainViewModel.expedition.getValue();
            ExpeditionStop expeditionStop = mainViewModel.currentExpeditionStop.getValue();
            if (expedition != null && expeditionStop != null) parent.sendNewPassenger(view2, expedition.getId(), expeditionStop.getId());
        });

        btnAvoidStop.setOnClickListener(view2 -> {
            Expedition expedition = mainViewModel.expedition.getValue();
            ExpeditionStop expeditionStop = mainViewModel.currentExpeditionStop.getValue();

            // A real-time report needs an ongoing expedition and a current stop, otherwise the
            // click is ignored. The view model is told to avoid the stop before the API call is
            // made with the expedition and stop ids.
            if (expedition != null) {
                boolean isRealTimeAllowed = expedition.isOngoing() && expeditionStop != null;
                if (isRealTimeAllowed) {
                    mainViewModel.avoidStop();
                    ApiCall.realTime(expedition.getId(), expeditionStop.getId());
                }
            }
        });

        // Observed with this fragment's view as owner, so the observer goes with the view.
        mainViewModel.currentExpeditionStop.observe(getViewLifecycleOwner(), stop -> {
            update(stop);
        });

        // Menu clicks go to MainActivity, which serves as the toolbar's menu item listener.
        UtilsUI.setToolbarIconColor(parent, toolbar, R.color.color1);
        toolbar.inflateMenu(R.menu.ongoing);
        toolbar.setOnMenuItemClickListener(parent);

    }

    /**
     * Repaints the name, time and both passenger counters from one stop, and leaves the previous
     * text in place when the stop is null. A count below 1 gets the empty style, grey text and the
     * bare number, so 0 shows "0". A positive count gets the in or out style and a signed text, so
     * 3 boarding shows "+ 3" and 2 leaving shows "- 2". Both listeners are reset on every call, so
     * a stop without passengers never keeps a popup from an earlier stop.
     */
    private void update(ExpeditionStop expeditionStop) {
        if (expeditionStop == null) {
            return;
        }
        nextStopView.setText(expeditionStop.getName());
        nextStopTime.setText(expeditionStop.getTime()+"  | ");

        MainActivity parent = (MainActivity) getActivity();

        if(expeditionStop.getPassengersIn() < 1){
            btnInPassengers.setBackground(getResources().getDrawable(R.drawable.text_round_corners_empty));
            btnInPassengers.setTextColor(getResources().getColor(R.color.grey));

            btnInPassengers.setText(String.valueOf(expeditionStop.getPassengersIn()));
        }else {
            btnInPassengers.setBackground(getResources().getDrawable(R.drawable.text_round_corners_in));
            btnInPassengers.setTextColor(getResources().getColor(R.color.color1));
            String text = String.format("+ %d", expeditionStop.getPassengersIn());
            btnInPassengers.setText(text);
        }
        // The boarding popup needs both a positive count and a non-empty reservation list on the
        // stop. If either is missing, the button gets no listener and is made not clickable.
        if (expeditionStop.getPassengersIn() > 0 && expeditionStop.getReservations() != null && !expeditionStop.getReservations().isEmpty()) {
            btnInPassengers.setOnClickListener(view2 -> {
                UtilsUI.showUsersPopUpWindowByStop(parent, parent.findViewById(R.id.frameLayout), expeditionStop);
            });
        } else {
            btnInPassengers.setClickable(false);
            btnInPassengers.setOnClickListener(null);
        }

        if(expeditionStop.getPassengersOut() < 1){
            btnOutPassengers.setBackground(getResources().getDrawable(R.drawable.text_round_corners_empty));
            btnOutPassengers.setTextColor(getResources().getColor(R.color.grey));

            btnOutPassengers.setText(String.valueOf(expeditionStop.getPassengersOut()));
        }else {
            btnOutPassengers.setBackground(getResources().getDrawable(R.drawable.text_round_corners_out));
            btnOutPassengers.setTextColor(getResources().getColor(R.color.color1));

            String text = String.format("- %d", expeditionStop.getPassengersOut());
            btnOutPassengers.setText(text);
        }

        // Leaving passengers are asked of the expedition by this stop's id. They are wrapped in a
        // throwaway ExpeditionStop that carries only that list and the stop name, because the
        // popup helper takes a stop.
        if (expeditionStop.getPassengersOut() > 0) {
            List<Reservation> outReservations = mainViewModel.expedition.getValue().getOutReservations(expeditionStop.getId());

            ExpeditionStop outReservationStop = new ExpeditionStop();
            outReservationStop.setReservations(outReservations);
            outReservationStop.setName(expeditionStop.getName());

            btnOutPassengers.setOnClickListener(view2 -> {
                UtilsUI.showUsersPopUpWindowByStop(parent, parent.findViewById(R.id.frameLayout), outReservationStop);
            });
        } else {
            btnOutPassengers.setClickable(false);
            btnOutPassengers.setOnClickListener(null);
        }
    }
}
