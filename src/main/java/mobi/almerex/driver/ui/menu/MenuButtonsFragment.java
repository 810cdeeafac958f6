/*
 * Menu panel content with three buttons, each starting its own activity: the map, the list of
 * upcoming trips and the ticket scanner. The listeners are set once the view is created; the
 * fragment keeps no state and does not finish the host activity when it starts another.
 */
package mobi.almerex.driver.ui.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import mobi.almerex.driver.R;
import mobi.almerex.driver.ui.main.MainActivity;
import mobi.almerex.driver.ui.scanner.ScannerActivity;
import mobi.almerex.driver.ui.trips.TripsActivity;

public class MenuButtonsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partial_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /* Logic initialisation */

    private void init() {
        // getView() is non-null here because init only runs from onViewCreated.
        View view = getView();
        // Map view
        view.findViewById(R.id.button_map)
                .setOnClickListener(v -> startActivity(new Intent(getActivity(), MainActivity.class)));
        // Trip view
        view.findViewById(R.id.button_next_expeditions)
                .setOnClickListener(v -> startActivity(new Intent(getActivity(), TripsActivity.class)));

        // Scanner

        view.findViewById(R.id.button_scanner)
                .setOnClickListener(v -> startActivity(new Intent(getActivity(), ScannerActivity.class)));

    }

}
