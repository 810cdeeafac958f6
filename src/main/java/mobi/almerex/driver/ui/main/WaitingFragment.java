/*
 * Shows the waiting screen before an expedition. It greets the user by full name and shows a
 * countdown to the expedition, both fed by observers on the activity-scoped view model. It also
 * shows how many minutes before departure detailed data will appear, a figure taken from the view
 * model's configuration.
 */
package mobi.almerex.driver.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import mobi.almerex.driver.R;
import mobi.almerex.driver.util.UtilsDateTime;

public class WaitingFragment extends Fragment {

    private MainViewModel mainViewModel;

    private TextView waitingTimeView;
    private TextView messageView;
    private TextView expeditionStartsInView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainViewModel =
                ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        return inflater.inflate(R.layout.partial_main_waiting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();


    }

    private void init() {
        View view = getView();

        waitingTimeView = view.findViewById(R.id.waiting_time);
        messageView = view.findViewById(R.id.message);
        expeditionStartsInView = view.findViewById(R.id.expedition_starts_in);

        mainViewModel.user.observe(getViewLifecycleOwner(), user -> {
            // Until a user is published, the greeting keeps the layout's own text.
            if (user == null) {
                return;
            }

            expeditionStartsInView.setText(getString(R.string.expedition_starts_in_greeting, user.getFullName()));
        });

        mainViewModel.remainingTimeToExpeditionMs.observe(getViewLifecycleOwner(), (remainingTimeMs) -> {
            updateWaitingTime(remainingTimeMs);
        });

    }

    /**
     * Runs on every countdown update. The message is rebuilt from the configuration each time, so
     * getConfiguration must return a value whenever the remaining time changes. The observed value
     * is unboxed into the primitive parameter.
     */
    private void updateWaitingTime(long remainingTimeMs) {
        String message = getString(R.string.detailed_data_will_be_presented_x_min_before, mainViewModel.getConfiguration().getCloseExpeditionMinutesBefore());
        messageView.setText(message);

        waitingTimeView.setText(UtilsDateTime.formatWaitingTime(remainingTimeMs));
    }


}
