/*
 * Floating panel of the login screen, holding a login form and a vehicle-data form as children and
 * switching between them, centred and sized to a share of the screen width. After the base view
 * setup it registers both children, observes the activity-scoped login result, then shows the
 * login form. A failed login shows a snackbar; a successful one opens the menu activity and
 * finishes the host.
 */
package mobi.almerex.driver.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;

import mobi.almerex.driver.R;
import mobi.almerex.driver.ui.ReplaceableContentFragment;
import mobi.almerex.driver.ui.menu.MenuActivity;
import mobi.almerex.driver.util.UtilsUI;

public class FragmentFloating extends ReplaceableContentFragment {

	private static final String FRAGMENT_LOGIN = "LOGIN_FORM";
	private static final String FRAGMENT_VEHICLE_DATA = "VEHICLE_DATA_FORM";

	/**
	 * Computed from the same width dimension the base uses, and passed in every update because
	 * update overwrites the width.
	 */
	private int fragmentFloatingWidth;

	private LoginViewModel loginViewModel;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Activity scope makes this the same instance LoginFormFragment calls login on.
		loginViewModel = ViewModelProviders.of(getActivity()).get(LoginViewModel.class);


		fragmentFloatingWidth = UtilsUI.getScreenWidthPercentage(getContext(),
				UtilsUI.getFloatDimen(getContext(), R.dimen.replaceable_fragment_width_percentage));

		setFragments(Arrays.asList(
				new Content(new LoginFormFragment(), FRAGMENT_LOGIN),
				new Content(new VehicleDataFormFragment(), FRAGMENT_VEHICLE_DATA)));

		setupObservers();

		showLoginForm();
	}

	private void setupObservers() {
		// Observed with this fragment's view as owner, so the snackbar always has a view.
		loginViewModel.getLoggedIn().observe(getViewLifecycleOwner(),
			loggedIn -> {
				if (!loggedIn) {
					Snackbar.make(getView(), R.string.login_failed, Snackbar.LENGTH_LONG).show();
				}
				else {
					// Opened on success, finishing the login screen so back does not return to it.
					Intent intent = new Intent(getActivity(), MenuActivity.class);
					startActivity(intent);
					getActivity().finish();
				}
			});
	}

	// Public

	public void showVehicleData() {
		// Neither update sets a title or menu, so the header stays hidden in both forms.
		update(new ContentUpdate.Builder()
				.fragmentKey(FRAGMENT_VEHICLE_DATA)
				.gravity(Gravity.CENTER)
				.roundCorners(true)
				.width(fragmentFloatingWidth)
				.build());
	}

	public void showLoginForm() {
		update(new ContentUpdate.Builder()
				.fragmentKey(FRAGMENT_LOGIN)
				.gravity(Gravity.CENTER)
				.roundCorners(true)
				.width(fragmentFloatingWidth)
				.build());
	}

}
