/*
 * Shows the state where an expedition is ready but has not begun. It shows a countdown from the
 * shared view model's remaining time, the first stop's name, and the expedition's date and time.
 * Both values arrive through observers on the activity-scoped view model. The details button asks
 * MainActivity to switch to the detailed layout.
 */
package mobi.almerex.driver.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import mobi.almerex.driver.R;
import mobi.almerex.driver.util.UtilsDateTime;

public class ReadyFragment extends Fragment {

    private MainViewModel mainViewModel;

    private TextView nextStopView;
    private TextView nextStopTime;
    private TextView waitingTime;
    private Button btnDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainViewModel =
                ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        return inflater.inflate(R.layout.partial_main_ready, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();


    }

    private void init() {
        View view = getView();
        // The cast assumes the host is MainActivity, whose show method the details button calls.
        MainActivity parent = (MainActivity) getActivity();

        nextStopView = view.findViewById(R.id.next_stop);
        nextStopTime = view.findViewById(R.id.next_stop_time);
        btnDetails = view.findViewById(R.id.show_detailed_view);
        waitingTime = view.findViewById(R.id.waiting_time);

        btnDetails.setOnClickListener(view2 -> {
            parent.show(MainActivity.Layout.Detailed);
        });

        // Both observers are tied to this fragment's view, so they go with it.
        mainViewModel.remainingTimeToExpeditionMs.observe(getViewLifecycleOwner(), remainingTimeMs -> {
            // The remaining milliseconds are turned into display text by UtilsDateTime on every
            // update.
            waitingTime.setText(UtilsDateTime.formatReadyTime(remainingTimeMs));
        });

        mainViewModel.expedition.observe(getViewLifecycleOwner(), expedition -> {
            // A null expedition leaves the stop name and time as they were.
            if (expedition == null) {
                return;
            }

            // Before departure, the next stop is the first entry of the expedition's stop list, so
            // that list must hold at least one stop.
            String stopName = expedition.getStops().get(0).getName();
            nextStopView.setText(stopName);
            nextStopTime.setText(expedition.getStringDateTime()+"  | ");
        });


    }

}
