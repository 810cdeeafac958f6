/*
 * Delivers push messages straight to a freshly set up BoDMessagingService while MainActivity is
 * open. It checks the dialog each push leads to, that dialog's title and background colour, and
 * the notification it posts. A push counts as handled only when the main screen has reloaded the
 * next expedition and a different dialog has appeared. That keeps the checks on the dialog raised
 * by that push and not an earlier one.
 */
package mobi.almerex.driver.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import mobi.almerex.driver.R;
import mobi.almerex.driver.ServerTestBase;
import mobi.almerex.driver.ui.login.LoginActivity;
import mobi.almerex.driver.ui.main.MainActivity;

public class BoDMessagingServiceTest extends ServerTestBase {

    private long nextLoads() {
        // Matches on the start of the request line, so any query string after the path still
        // counts.
        return server.requests().stream().filter(request -> request.startsWith("GET /expedition/next")).count();
    }

    private Dialog push(String type) throws InterruptedException {
        // The request count and the latest dialog are taken before the push, so the wait below
        // compares against them.
        long loads = nextLoads();
        Dialog before = ShadowDialog.getLatestDialog();
        // The data map carries the type under both click-action and notification-reservation-type,
        // along with the texts the dialog and notification show.
        Robolectric.setupService(BoDMessagingService.class).onMessageReceived(new RemoteMessage(Map.of(
                "click-action", type, "notification-reservation-type", type, "expedition-id", "101",
                "expedition-name", "L1 morning", "stop-name", "Estación Norte",
                "push-header", "Reservation", "push-content", "Elena Sanz, 1 seat")));
        await(() -> nextLoads() > loads && ShadowDialog.getLatestDialog() != before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("L1 morning", ((TextView) dialog.findViewById(R.id.expedition_name)).getText().toString());
        assertEquals("Estación Norte", ((TextView) dialog.findViewById(R.id.stop_name)).getText().toString());
        return dialog;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    private int colour(Dialog dialog) {
        // GradientDrawable.getColor returns a ColorStateList, and its default colour is the solid
        // fill that was set.
        return ((GradientDrawable) dialog.findViewById(R.id.layout_notification).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void aReservationPushShowsItsDialogOnTheMainScreenAndItsNotificationOpensTheRedirect() throws Exception {
        storeSession();
        bindBoDService();
        Robolectric.buildActivity(MainActivity.class).setup().visible();
        // The first load of the main screen must have happened before any push, so the reload each
        // push causes can be counted.
        await(() -> nextLoads() > 0);

        Dialog created = push("ReservationActualCreated");
        assertEquals("New reservation", title(created));
        assertEquals(ContextCompat.getColor(context, R.color.notification_green), colour(created));

        Dialog cancelled = push("ReservationActualDeleted");
        assertEquals("Reservation cancelled", title(cancelled));
        assertEquals(ContextCompat.getColor(context, R.color.notification_red), colour(cancelled));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the notification posted with id 2; its text comes from push-content.
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals("Elena Sanz, 1 seat", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the intent wrapped in the notification's PendingIntent. Launching
        // LoginActivity with it while a session is stored must forward to MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
