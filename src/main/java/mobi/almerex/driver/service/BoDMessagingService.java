/*
 * Each push message is handled in two ways. Its data goes out as a local broadcast to whichever
 * screens have a receiver registered at that moment. It is also posted as a high-importance system
 * notification, whose tap opens LoginActivity with the message's click action and expedition id as
 * extras. When Firebase issues a new token, it is sent to the server for the driver saved by
 * LoginManager, using that driver's saved JWT.
 */
package mobi.almerex.driver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mobi.almerex.driver.R;
import mobi.almerex.driver.api.Api;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.NotificationData;
import mobi.almerex.driver.ui.login.LoginActivity;
import mobi.almerex.driver.ui.login.LoginManager;
import mobi.almerex.driver.util.IntentHelper;

/**
 * Receives the reservation push messages: the open screens get them as a local broadcast, and a
 * system notification opens LoginActivity, which redirects by the message's click action.
 */
public class BoDMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "reservations";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // One NotificationData, built from the message's data map, feeds the broadcast, the intent
        // extras and the notification text.
        NotificationData notificationData = new NotificationData(remoteMessage.getData());
        LocalBroadcastManager.getInstance(this).sendBroadcast(IntentHelper.notification(notificationData));

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses a
        // LoginActivity already in the task and drops the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(IntentHelper.EXTRA_CLICK_ACTION, notificationData.getClickAction());
        intent.putExtra(IntentHelper.EXPEDITION_ID, notificationData.getExpeditionId());
        // With request code 0 and FLAG_UPDATE_CURRENT, each message rewrites the extras of the one
        // pending intent instead of adding another; Android 12 and later require a mutability
        // flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists is allowed and keeps its settings, so doing it on
        // every message is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reservations",
                NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_route)
                .setContentTitle(notificationData.getHeaderType())
                .setContentText(notificationData.getPushContent())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // Id 1 is BoDService's foreground notification.
        manager.notify(2, notification);
    }

    @Override
    public void onNewToken(String token) {
        LoginManager loginManager = new LoginManager(this);
        // Without a logged-in user there is no one to send it for; login sends it afterwards.
        if (loginManager.getToken() == null) return;
        // The driver's saved JWT goes onto the shared Api instance before the new device token is
        // sent for the saved user id.
        Api.instance().setJwtToken(loginManager.getToken());
        ApiCall.setDeviceToken(loginManager.getUserId(), token);
    }
}
