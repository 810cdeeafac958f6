/*
 * Login form child of the floating panel: the login button hides the keyboard and passes the typed
 * username and password to the activity-scoped LoginViewModel, whose result FragmentFloating
 * observes. In debugging mode the button opens the menu activity directly with no login call, and
 * the username field is prefilled.
 */
package mobi.almerex.driver.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import mobi.almerex.driver.R;
import mobi.almerex.driver.ui.menu.MenuActivity;
import mobi.almerex.driver.util.Utils;
import mobi.almerex.driver.util.UtilsUI;

public class LoginFormFragment extends Fragment {

	private LoginViewModel loginViewModel;

	// Lifecycle

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fetched in onCreateView so it exists before init wires the button that uses it.
		loginViewModel = ViewModelProviders.of(getActivity()).get(LoginViewModel.class);
		return inflater.inflate(R.layout.partial_login_form, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	// Setup

	private void init() {

		View view = getView();

		final EditText usernameView = view.findViewById(R.id.username);
		final EditText passwordView = view.findViewById(R.id.password);

		view.findViewById(R.id.button_login).setOnClickListener(v -> {
			UtilsUI.hideKeyboard(getActivity());
			if (Utils.isDebugging()) {
				Intent intent = new Intent(getActivity(), MenuActivity.class);
				getActivity().startActivity(intent);
			} else {
				// Fields are read at click time, so the current text is sent, empty strings
				// included.
				String username = usernameView.getText().toString();
				String password = passwordView.getText().toString();
				loginViewModel.login(getContext(), username, password);
			}
		});

		if (Utils.isDebugging()) {
			usernameView.setText("driver@mail.example");
		}

	}

}
