/*
 * Starts the replacement server first and sets the JVM proxy properties only after start, so they
 * carry the port it listens on. It then resolves the launcher activity from the package manager
 * and builds it through Robolectric's full lifecycle. Texts and the bitmap are taken from that
 * activity's decor view. The optional login types both fields, clicks, and polls the main looper
 * until an activity start is recorded; that activity is then built the same way. The server is
 * stopped at the end of the run.
 */
package mobi.almerex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import mobi.almerex.driver.server.ReplacementServer;

/**
 * Starts the app as Android does, under Robolectric (its host here): the manifest's launcher
 * activity, with the app pointed at the replacement server through the JVM's HTTP proxy. Prints
 * the texts of the first screen's views and saves a PNG of its window to target/start.png.
 * Run by the README's start command; not a test. With -Dusername and -Dpassword it also logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ReplacementServer server = new ReplacementServer(ReplacementServer.defaultSeed());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and the next line then
        // throws a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass gives buildActivity a typed class, and throws ClassCastException if the
        // launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate and resume; visible() attaches the window, so the
        // decor view is laid out and has the size the bitmap is drawn at.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        View decor = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.getSimpleName() + "; the server replacement listens on port " + server.port());
        printTexts(decor);

        // The qualifiers ask for 360 by 640 dp at xhdpi, which is two pixels per dp, so the screen
        // is 720 by 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to target/start.png");

        // With -Dusername and -Dpassword the run logs in on the first screen and shows the next.
        String username = System.getProperty("username");
        if (username != null) {
            ((EditText) activity.findViewById(R.id.username)).setText(username);
            ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password"));
            activity.findViewById(R.id.button_login).performClick();
            Intent next = null;
            // The limit is 500 rounds of at least 20 ms each, about ten seconds. The sleep gives
            // OkHttp's thread time to answer, and idle() runs what it posted to the main looper.
            // getNextStartedActivity removes the intent it returns, so each start is seen once.
            for (int i = 0; i < 500 && next == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // When no start is recorded, the login screen is still showing, and its texts show
            // why.
            if (next == null) {
                System.out.println("Login refused:");
                printTexts(decor);
            } else {
                // Robolectric records a started intent but does not launch it, so the next screen
                // is built here from that intent.
                Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
                System.out.println("Logged in; opened " + opened.getClass().getSimpleName());
                printTexts(opened.getWindow().getDecorView());
            }
        }
        server.stop();
    }

    private static void printTexts(View view) {
        // Returning here skips a hidden view together with everything below it.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText extends TextView, so it is checked first; a field prints its hint because
        // nothing has been typed in it yet.
        if (view instanceof EditText) {
            System.out.println("[field] " + ((EditText) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
