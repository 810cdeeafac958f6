/*
 * Robolectric tests of the menu screen. Each test builds MenuActivity with a stored session,
 * clicks views by id and drains the main looper so posted work runs. It then checks the next
 * started Intent, the question dialogs, the fragment count, the saved vehicle code and the fake
 * server's request log. The tap helper bundles click, idle and the started-Intent lookup, so a
 * null from it means the click started no activity. Within the logout test the "no" answer is
 * checked before "yes", because "yes" finishes the activity.
 */
package mobi.almerex.driver.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.ServerTestBase;
import mobi.almerex.driver.ui.login.LoginActivity;
import mobi.almerex.driver.ui.login.LoginManager;
import mobi.almerex.driver.ui.main.MainActivity;
import mobi.almerex.driver.ui.scanner.ScannerActivity;
import mobi.almerex.driver.ui.trips.TripsActivity;

public class MenuActivityTest extends ServerTestBase {

    /**
     * The session is stored before building, because setup() runs onCreate through onResume at
     * once. visible() attaches the window so isShown checks can pass.
     */
    private MenuActivity menu() {
        storeSession();
        return Robolectric.buildActivity(MenuActivity.class).setup().visible().get();
    }

    /**
     * Idling the main looper runs whatever the click posted before the started Intent is read.
     * getNextStartedActivity also removes that Intent, so consecutive taps each see only their
     * own.
     */
    private static Intent tap(MenuActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theButtonsOpenTheMapTripsAndScanner() {
        MenuActivity activity = menu();
        // Each started Intent is checked by its component class name, so all three buttons are
        // tried on one activity without rebuilding it.
        assertEquals(MainActivity.class.getName(), tap(activity, R.id.button_map).getComponent().getClassName());
        assertEquals(TripsActivity.class.getName(), tap(activity, R.id.button_next_expeditions).getComponent().getClassName());
        assertEquals(ScannerActivity.class.getName(), tap(activity, R.id.button_scanner).getComponent().getClassName());
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndOpensLogin() {
        MenuActivity activity = menu();
        LoginManager loginManager = new LoginManager(activity);

        // The first logout tap only asks a question and starts nothing. Answering "no" must close
        // the dialog and leave the token valid on the server.
        assertNull(tap(activity, R.id.button_logout));
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.no).performClick();
        assertFalse(question.isShowing());
        assertTrue(server.isTokenValid(loginManager.getToken()));

        assertNull(tap(activity, R.id.button_logout));
        // Answering "yes" ends the session. Login opens, the dialog closes, the activity finishes,
        // and the LoginManager built earlier reads back a null token and email and a user id of 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
        assertNull(loginManager.getToken());
        assertNull(loginManager.getUserEmail());
        // The cast makes both arguments long, so the long overload of assertEquals is used.
        assertEquals(0L, (long) loginManager.getUserId());
    }

    @Test
    public void aRecreatedMenuHoldsItsPanelsOnceAndThePlateStillOpensTheVehicleForm() {
        storeSession();
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup().visible();
        // After recreate() exactly two fragments must be present, which shows that restored
        // fragments are not added a second time.
        controller.recreate();
        MenuActivity activity = controller.get();
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        // The plate click on the recreated screen must still bring up the vehicle form.
        activity.findViewById(R.id.text_plate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.vehicle_code).isShown());
    }

    @Test
    public void tappingThePlateSetsTheVehicleCodeThatTheNextExpeditionLoadAsksFor() throws Exception {
        MenuActivity activity = menu();
        TextView plate = activity.findViewById(R.id.text_plate);
        assertEquals(VEHICLE, plate.getText().toString());

        // The first plate click swaps the menu for the vehicle form and hides the map button.
        // Pressing back returns to the menu without saving anything.
        plate.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.button_map).isShown());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.button_map).isShown());

        // The form opens filled with the current code. Saving "1234BCD" stores it in
        // AppPreferences, puts it on the plate and brings the menu back.
        plate.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plate.isShown());
        EditText code = activity.findViewById(R.id.vehicle_code);
        assertEquals(VEHICLE, code.getText().toString());
        code.setText("1234BCD");
        activity.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1234BCD", AppPreferences.instance(activity).getVehicleCode());
        assertEquals("1234BCD", plate.getText().toString());
        assertTrue(plate.isShown());
        assertTrue(activity.findViewById(R.id.button_map).isShown());

        // The scanner button's Intent is fed straight into a built ScannerActivity. Its
        // next-expedition request must carry the saved code as the vehicle parameter.
        Robolectric.buildActivity(ScannerActivity.class, tap(activity, R.id.button_scanner)).setup();
        await(() -> server.requests().contains("GET /expedition/next?vehicle=1234BCD"));
    }
}
