/*
 * Receives push messages and their token updates. onNewToken stores the token in memory and in
 * preferences. onMessageReceived ensures the notification channel exists on Android O and later,
 * then builds a tap intent to ShowOfHands that carries the message's ntype and nid data. It posts
 * a single auto-cancelling notification whose text comes from the notification payload, or from
 * the data payload when there is none.
 */
package com.valvoza.soh.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.helper.SettingsHelper;

/**
 * Shows each incoming push message as a system notification that opens ShowOfHands, and keeps
 * each new push token.
 */
public class SohMessagingService extends FirebaseMessagingService {
    /**
     * Logs under the Firebase base class's name, not this class's.
     */
    public static String TAG = FirebaseMessagingService.class.getName();
    public static String MAIN_CHANNEL_ID = "soh_channel_id";

    /**
     * Keeps a new push token; the launcher registers it with the server once someone is signed in.
     * Only this key is written, so the service leaves the other stored settings as they are.
     */
    @Override
    public void onNewToken(String token) {
        SettingsHelper.pushToken = token;
        // Sets the in-memory copy first so code in this process sees the token at once; commit()
        // writes to disk synchronously before returning.
        getSharedPreferences("SOHPreferences", MODE_PRIVATE).edit().putString(SettingsHelper.kSettingsPushTokenKey, token).commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On O and later a notification posted to a channel that does not exist is not shown, so
        // the channel is set up before notify. Re-creating an existing channel does not change the
        // importance it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setupChannels();
        }

        Intent intent = new Intent(this, ShowOfHands.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing ShowOfHands at the top of the task gets the
        // intent again instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // get returns null when a key is missing from the data payload, so the extra is then null.
        intent.putExtra("ntype", remoteMessage.getData().get("ntype"));
        intent.putExtra("nid", remoteMessage.getData().get("nid"));
        // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent whose extras are replaced by the latest message's ntype and nid.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, MAIN_CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : getString(R.string.app_name))
                        .setContentText(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : remoteMessage.getData().get("message"))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        Log.d(TAG, "building and displaying notificaiton.");
        // The fixed id 0 makes each new notification replace the one before.
        notificationManager.notify(0, mBuilder.build());
    }

    private void setupChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence channelName = "Poll App Notifications Channel";
        String description = "Poll App Notifications Channel for poll, comment, and message notifications";
        // On O and later this channel importance, not setPriority on the builder, decides how
        // intrusive the notification is.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(MAIN_CHANNEL_ID, channelName, importance);
        notificationChannel.setDescription(description);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.enableVibration(true);


        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
