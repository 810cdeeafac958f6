package mobi.almerex.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import mobi.almerex.driver.api.Api;
import mobi.almerex.driver.server.ReplacementServer;
import mobi.almerex.driver.service.BoDService;
import mobi.almerex.driver.ui.login.LoginManager;

/**
 * Each test gets a fresh replacement server, reached by the app through the JVM's HTTP proxy
 * settings as on the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * The vehicle code stored before each test; MainActivityTest finds expedition 101 under it,
     * and the vehicle form is expected to show it prefilled.
     */
    protected static final String VEHICLE = "0000PLD";

    protected ReplacementServer server;
    protected Application context;

    @Before
    public void startServer() throws Exception {
        server = new ReplacementServer(ReplacementServer.defaultSeed());
        server.start();
        // Set after start() because the port is only known then; each test's server has its own
        // port, so the properties are rewritten every time.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        context = RuntimeEnvironment.getApplication();
        AppPreferences.instance(context).setVehicleCode(VEHICLE);
        // Api is shared across tests, so a token left by an earlier test is cleared here.
        Api.instance().setJwtToken(null);
    }

    /**
     * LocalBroadcastManager is a process-wide singleton that Robolectric does not reset: a fresh one
     * keeps the screens a test left open from hearing the next test's broadcasts.
     */
    @After
    public void stopServer() throws Exception {
        server.stop();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Stores the seeded driver's session as a login does. */
    protected void storeSession() {
        LoginManager loginManager = new LoginManager(context);
        loginManager.setToken(server.issueToken());
        loginManager.setUserEmail(server.driverUsername());
        loginManager.setUserId(server.driverId());
        // Api keeps its own token apart from LoginManager's stored one, so both are set for
        // requests to carry the session.
        Api.instance().setJwtToken(loginManager.getToken());
    }

    /** Lets MainActivity bind BoDService, created as Android creates it, with location granted. */
    protected BoDService bindBoDService() {
        BoDService service = Robolectric.setupService(BoDService.class);
        // bindService for this component hands back this instance's binder, so MainActivity talks
        // to the returned service.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, BoDService.class), service.onBind(null));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return service;
    }

    /** Runs the main looper until the condition holds: the server's answers come from OkHttp's threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Posted main-looper work, such as callbacks OkHttp's threads post back, runs only on
            // idle(); the condition is checked every 20 ms for up to 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for the app");
            Thread.sleep(20);
        }
    }
}
