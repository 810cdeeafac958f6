/*
 * Form in the floating panel for editing the vehicle code kept in app preferences. The field is
 * filled from preferences when the view is created; saving writes the text back, hides the
 * keyboard and asks MenuActivity to return to the menu layout, whose header then reads the code
 * again.
 */
package mobi.almerex.driver.ui.menu;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.util.UtilsUI;

public class VehicleDataFormFragment extends Fragment {

    private EditText vehicleCodeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partial_login_vehicle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /* Logic */

    private void init() {
        View view = getView();
        vehicleCodeView = view.findViewById(R.id.vehicle_code);
        vehicleCodeView.setText(AppPreferences.instance(getActivity()).getVehicleCode());
        view.findViewById(R.id.save).setOnClickListener(v -> saveVehicleCode());
    }

    private void saveVehicleCode() {
        // The text is stored exactly as typed, so an empty field saves an empty code.
        String code = vehicleCodeView.getText().toString();
        Log.i("TAG", "Save new vehicle code: '" + code + "'");
        AppPreferences.instance(getActivity()).setVehicleCode(code);
        // Hides the keyboard, then the next call switches back to the menu; that cast requires
        // MenuActivity as host.
        UtilsUI.hideKeyboard(getActivity());
        ((MenuActivity) getActivity()).show(MenuActivity.Layout.Menu);
    }
}
