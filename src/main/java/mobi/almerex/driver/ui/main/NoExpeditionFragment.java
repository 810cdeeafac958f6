/*
 * Shows a fixed layout for the state with no expedition. It still fetches the activity-scoped
 * MainViewModel, the same instance the other main fragments share, but it reads nothing from it
 * and its init step sets up nothing.
 */
package mobi.almerex.driver.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import mobi.almerex.driver.R;

public class NoExpeditionFragment extends Fragment {


    private MainViewModel mainViewModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainViewModel =
                ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        return inflater.inflate(R.layout.partial_main_no_expedition, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();


    }

    private void init() {
    }

}
