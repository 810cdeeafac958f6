/*
 * Vehicle-code form child of the floating panel. When its view is created, it fills the field with
 * the code from AppPreferences. The save button stores the typed text back, hides the keyboard and
 * asks LoginActivity to show the login form again.
 */
package mobi.almerex.driver.ui.login;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.util.UtilsUI;

public class VehicleDataFormFragment extends Fragment {

	private EditText vehicleCodeView;

	// Lifecycle


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.partial_login_vehicle, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	// Setup

	private void init() {

		View view = getView();

		vehicleCodeView = view.findViewById(R.id.vehicle_code);
		// Filled each time the view is created, so it shows the last saved code.
		vehicleCodeView.setText(AppPreferences.instance(getActivity()).getVehicleCode());

		Button saveBtn = view.findViewById(R.id.save);
		saveBtn.setOnClickListener(v -> {
			saveVehicleCode();
		});

	}

	private void saveVehicleCode() {
		// Stored exactly as typed, with no trimming or check; an empty field stores an empty code.
		String vehicleCode = vehicleCodeView.getText().toString();
		Log.i("TAG", "Save new vehicle code: '" + vehicleCode + "'");
		AppPreferences.instance(getActivity()).setVehicleCode(vehicleCode);
		// The host must be LoginActivity; any other host makes the cast below throw.
		UtilsUI.hideKeyboard(getActivity());
		((LoginActivity) getActivity()).show(LoginActivity.Layout.Login);
	}

}
