package mobi.almerex.driver.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.almerex.driver.R;
import mobi.almerex.driver.ServerTestBase;
import mobi.almerex.driver.ui.menu.MenuActivity;

public class LoginActivityTest extends ServerTestBase {

    private LoginActivity typeAndLogin(String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        ((EditText) activity.findViewById(R.id.username)).setText(server.driverUsername());
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheSessionSendsTheDeviceTokenAndOpensTheMenu() throws Exception {
        LoginActivity activity = typeAndLogin(server.driverPassword());
        LoginManager loginManager = new LoginManager(activity);

        await(() -> server.deviceToken() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.driverUsername(), loginManager.getUserEmail());
        assertEquals(server.driverId(), (long) loginManager.getUserId());
        assertEquals(true, server.isTokenValid(loginManager.getToken()));
    }
}
