/*
 * Drives LoginActivity against the replacement server. The tests type credentials and click login,
 * launch the screen with a stored session or with notification extras, recreate it, and switch to
 * the vehicle form from its toolbar. Navigation is checked through the intents Robolectric records
 * rather than by launching them. Results of network calls are awaited by running the main looper.
 * Each test starts from ServerTestBase's fresh server, with no token set.
 */
package mobi.almerex.driver.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.ServerTestBase;
import mobi.almerex.driver.ui.main.MainActivity;
import mobi.almerex.driver.ui.menu.MenuActivity;
import mobi.almerex.driver.ui.trips.TripsActivity;

public class LoginActivityTest extends ServerTestBase {

    private LoginActivity typeAndLogin(String password) {
        // visible() attaches the window, which isShown checks and clicks need.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        ((EditText) activity.findViewById(R.id.username)).setText(server.driverUsername());
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click only sends the request; callers wait for its answer.
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    private static boolean showsText(View view, String text) {
        // isShown is false when the view or any ancestor is hidden, so a text that is present but
        // not displayed does not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The screen a launch of LoginActivity with that intent opens; the login screen closes. */
    private String opened(Intent launch) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // A launch with a stored session must close the login screen as well as start the next
        // one.
        assertTrue(activity.isFinishing());
        // getNextStartedActivity removes the intent it returns, and each call here builds its own
        // activity, so calls do not see each other's starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loginStoresTheSessionSendsTheDeviceTokenAndOpensTheMenu() throws Exception {
        LoginActivity activity = typeAndLogin(server.driverPassword());
        LoginManager loginManager = new LoginManager(activity);

        // Sending the device token is the step awaited here; the asserts then expect the menu
        // start and the stored session to be in place already.
        await(() -> server.deviceToken() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(server.driverUsername(), loginManager.getUserEmail());
        assertEquals(server.driverId(), (long) loginManager.getUserId());
        assertEquals(true, server.isTokenValid(loginManager.getToken()));
    }

    @Test
    public void aWrongPasswordShowsLoginFailedAndStoresNothing() throws Exception {
        LoginActivity activity = typeAndLogin("wrong");
        String loginFailed = activity.getString(R.string.login_failed);

        await(() -> showsText(activity.getWindow().getDecorView(), loginFailed));

        LoginManager loginManager = new LoginManager(activity);
        assertNull(loginManager.getToken());
        assertNull(loginManager.getUserEmail());
        // The expected values are what LoginManager gives back when nothing was stored: null
        // token, null email and user id 0.
        assertEquals(0L, (long) loginManager.getUserId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aStoredSessionOpensTheMenuOrTheScreenANotificationPointsAt() {
        storeSession();
        Intent launch = new Intent(context, LoginActivity.class);
        assertEquals(MenuActivity.class.getName(), opened(launch));

        // The same intent is reused, so extras accumulate. The loop below overwrites click-action
        // but keeps expedition-id, which is the string "101".
        launch.putExtra("click-action", "ReservationActualCreated").putExtra("expedition-id", "101");
        assertEquals(MainActivity.class.getName(), opened(launch));

        for (String action : List.of("ExpeditionDetailed", "ReservationDeleted")) {
            launch.putExtra("click-action", action);
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            Intent trips = shadowOf(activity).getNextStartedActivity();
            assertEquals(TripsActivity.class.getName(), trips.getComponent().getClassName());
            // getLongExtra reads 0 when the extra is missing or is not a long, so 101 shows that
            // the string id was passed on as a long.
            assertEquals(101L, trips.getLongExtra("expedition-id", 0));
        }
    }

    @Test
    public void aRecreatedLoginScreenHoldsEachFragmentOnce() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup().visible();
        // recreate() destroys the activity and builds a new one, whose fragment manager restores
        // the saved fragments. A count of 3 means they were not added a second time on top of the
        // restored ones.
        controller.recreate();
        LoginActivity activity = controller.get();
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
        activity.show(LoginActivity.Layout.VehicleData);
        // Fragment transactions are posted to the main looper, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.vehicle_code).isShown());
    }

    @Test
    public void theToolbarsChangeVehicleItemOpensTheFormWhoseSaveStoresTheCode() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        FragmentLogin background = (FragmentLogin) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentLogin).findFirst().get();
        Toolbar toolbar = background.getView().findViewById(R.id.toolbar);

        // performIdentifierAction runs the menu item's handler as a tap would.
        toolbar.getMenu().performIdentifierAction(R.id.change_vehicle, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.button_login).isShown());
        // Going back from the form returns to the login view without saving.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.button_login).isShown());

        toolbar.getMenu().performIdentifierAction(R.id.change_vehicle, 0);
        shadowOf(Looper.getMainLooper()).idle();
        EditText code = activity.findViewById(R.id.vehicle_code);
        assertTrue(code.isShown());
        // The form starts filled with the code stored by ServerTestBase.
        assertEquals(VEHICLE, code.getText().toString());
        code.setText("1234BCD");
        activity.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1234BCD", AppPreferences.instance(activity).getVehicleCode());
        // Saving must also return to the login view and hide the form.
        assertTrue(activity.findViewById(R.id.button_login).isShown());
        assertFalse(activity.findViewById(R.id.vehicle_code).isShown());
    }
}
