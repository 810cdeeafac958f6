/*
 * Shows the menu screen header with a logout button and the stored vehicle code, which opens the
 * vehicle data form when tapped. MenuActivity calls update on each layout switch: the menu layout
 * runs setup again so the code text shows any newly saved value, and the vehicle data layout hides
 * the code.
 */
package mobi.almerex.driver.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.util.UtilsUI;

public class FragmentMenu extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /* Logic initialisation */

    private void init() {
        View view = getView();
        // Logout
        view.findViewById(R.id.button_logout).setOnClickListener(v -> UtilsUI.logout(getActivity(), view));
        // Edit vehicle code
        TextView text = view.findViewById(R.id.text_plate);
        text.setText(AppPreferences.instance(getContext()).getVehicleCode());
        text.setVisibility(View.VISIBLE);
        // The cast requires this fragment to be hosted by MenuActivity.
        text.setOnClickListener(v -> ((MenuActivity) getActivity()).show(MenuActivity.Layout.VehicleData));
    }


    /* General logic */

    public void update(MenuActivity.Layout layout) {
        View view = getView();
        switch (layout) {
            case Menu:
                init();
                break;
            case VehicleData:
                // INVISIBLE rather than GONE keeps the space the plate text takes, so the header
                // keeps its size while the form is open.
                view.findViewById(R.id.text_plate).setVisibility(View.INVISIBLE);
                break;
        }
    }
}
