/*
 * Entry activity that skips straight into the app when a token is stored and otherwise hosts the
 * login screen. With a token, it installs the token in the Api singleton, opens either the
 * redirect built from a "click-action" extra or the menu activity, and finishes. Without one, it
 * inflates the login layout and adds the login, floating-panel and hidden help fragments. show
 * records the current layout, picks which tag to display and tells the floating panel which form
 * to present; back from the vehicle or help layouts returns to login.
 */
package mobi.almerex.driver.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;

import mobi.almerex.driver.R;
import mobi.almerex.driver.api.Api;
import mobi.almerex.driver.ui.FragmentHelp;
import mobi.almerex.driver.ui.MultipleFragmentsActivity;
import mobi.almerex.driver.ui.menu.MenuActivity;
import mobi.almerex.driver.util.Utils;

public class LoginActivity extends MultipleFragmentsActivity implements Toolbar.OnMenuItemClickListener  {

	private static final String TAG = "LoginActivity";

	private static final String FRAGMENT_MAIN = "F_LOGIN";
	private static final String FRAGMENT_LOGIN = "F_LOGIN";
	private static final String FRAGMENT_MENU = "F_MENU";
	private static final String FRAGMENT_HELP = "F_HELP";
	private FragmentFloating fragmentMain;
	LoginManager loginManager;

	public LoginActivity() {
		// Tags handed to the base class, which showFragments selects among.
		super(Arrays.asList(FRAGMENT_HELP, FRAGMENT_LOGIN, FRAGMENT_MAIN, FRAGMENT_MENU));
	}

	public enum Layout {
		Help,
		Login,
		VehicleData,
		Menu
	}

	/**
	 * Read by onBackPressed to decide whether back returns to the login form or leaves.
	 */
	private Layout currentLayout = Layout.Login;

	// Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loginManager = new LoginManager(this);
		// The stored token is taken as a session as is; this method makes no server check.
		String token = loginManager.getToken();

		if (token != null) {
			Api.instance().setJwtToken(token);
			Intent intent = getIntent();

			if (intent.hasExtra("click-action")) {
				startActivity(Utils.redirectionActivity(intent, getApplicationContext()));
			} else {
				Intent i = new Intent(this, MenuActivity.class);
				startActivity(i);
			}
			// This screen has no layout with a session, so it is not left under the next one.
			finish();
		} else {
			// If no token found set the layout, etc.
			setContentView(R.layout.activity_login);
			setupFragments();
		}

	}
	// Listeners

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Every item is reported as handled; only change_vehicle switches to the vehicle form.
		if (item.getItemId() == R.id.change_vehicle) {
			show(Layout.VehicleData);
		}
		return true;
	}

	// Activity

	@Override
	public void onBackPressed() {
		// Vehicle and help layouts go back to the login form; the others use the default back
		// handling.
		switch (currentLayout) {
			case VehicleData:
			case Help: show(Layout.Login); break;
			default: super.onBackPressed();
		}
	}

	// Fragment

	private void setupFragments() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Fragments restored after a recreation are dropped, so each one below is there once.
		for (Fragment restored : getSupportFragmentManager().getFragments()) ft.remove(restored);

		ft.add(R.id.frameLayout, new FragmentLogin(), FRAGMENT_LOGIN);
		// Kept in fragmentMain so show can switch the panel between its two forms.
		ft.add(R.id.frameLayout, fragmentMain = new FragmentFloating(), FRAGMENT_LOGIN);
		Fragment fHelp = new FragmentHelp();
		ft.add(R.id.frameLayout, fHelp, FRAGMENT_HELP);
		// Help starts hidden and is revealed through its tag by show(Layout.Help).
		ft.hide(fHelp);

		ft.commit();
	}

	public void show(Layout layout) {
		this.currentLayout = layout;
		switch (this.currentLayout) {
			case Help: showFragments(FRAGMENT_HELP); break;
			// Vehicle and login layouts show the same tag and differ only in which form the
			// floating panel presents.
			case VehicleData: showFragments(FRAGMENT_LOGIN); fragmentMain.showVehicleData(); break;
			case Login: showFragments(FRAGMENT_LOGIN); fragmentMain.showLoginForm(); break;
			case Menu: showFragments(FRAGMENT_MENU); break;
		}
	}

}
