/*
 * Receives Firebase Cloud Messaging messages and turns each one into a system notification.
 * showNotification keeps the "cwd" action flag in the default SharedPreferences and copies every
 * non-blank data value both into preferences and into a Bundle of extras. It then chooses the tap
 * target: a browser-style VIEW intent when the action contains "url" and a destination is given,
 * and otherwise MainActivity carrying those extras. onNewToken stores the current registration
 * token under "fb_id" in the same preferences.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "CTB";

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }

        // A notification is built for every message, including one with no data; title and text
        // are read from the "title" and "message" data keys and are null when those keys are
        // absent.
        showNotification(message);
    }

    private void showNotification(RemoteMessage message) {
        Notification notification;
        NotificationCompat.Builder builder;

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 (O), so older devices use the builder
        // without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "HRV_Camera";
            String channelName = "Name";
            int importance = NotificationManager.IMPORTANCE_LOW;

            notificationManager.deleteNotificationChannel(channelId);

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(mChannel);

            builder = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        // The action is trimmed and compared without case, so " CWD " matches too; any other or
        // missing action removes the flag, so it always reflects the latest message.
        if (message.getData().get("action") != null &&
                message.getData().get("action").trim().equalsIgnoreCase("cwd")) {

            Context context = getApplicationContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // commit writes synchronously, unlike the apply used for the data keys below.
            sharedPref.edit().putBoolean("hasCwdNotification", true).commit();
        } else {
            Context context = getApplicationContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            sharedPref.edit().remove("hasCwdNotification").commit();
        }

        Bundle data = new Bundle();
        Log.d(TAG, "remote message key-val in PreferenceManager");
        // Each value that is non-blank after trimming is stored under its own key, overwriting the
        // value from an earlier message; blank or null values are skipped, so an older stored
        // value for that key stays.
        for (String key : message.getData().keySet()) {
            Log.d(TAG, key + ": " + message.getData().get(key));

            if (message.getData().get(key) != null &&
                    message.getData().get(key).trim().length() > 0) {
                data.putString(key, message.getData().get(key));

                Context context = getApplicationContext();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

                sharedPref.edit().putString(key, message.getData().get(key)).apply();
            }
        }

        Intent intent;

        // Unlike the exact "cwd" check, "url" matches as a case-insensitive substring (for example
        // "open_URL"); an empty or missing destination falls back to MainActivity.
        if (message.getData().get("action") != null &&
                message.getData().get("action").toLowerCase().indexOf("url") >= 0 &&
                message.getData().get("action_destination") != null &&
                message.getData().get("action_destination").length() > 0) {

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getData().get("action_destination")));

        } else {
            intent = new Intent(getApplicationContext(), MainActivity.class);

            intent.putExtras(data);
        }


        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top of the task receives
        // the intent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // random request code so each notification gets its own pending intent
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(),
                (new Random()).nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Context.getColor(int) needs API 23 (M), so older devices get a fixed ARGB colour literal
        // instead.
        notification = builder
                .setSmallIcon(R.drawable.ic_stat_social_people)
                .setColor(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                getColor(R.color.colorPrimary) : 0xFF5E88FC
                )
                .setContentTitle(message.getData().get("title"))
                .setExtras(data)
                .setContentText(message.getData().get("message"))
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .build();

        // Every notification uses id 23, so a new message replaces the one already shown, while
        // each keeps its own PendingIntent.
        notificationManager.notify(23, notification);
    }


    /**
     * Called when a new Token has been retrieved from the Firebase server.
     *
     * @param fbToken Containing the new Token
     */
    @Override
    public void onNewToken(String fbToken) {
        super.onNewToken(fbToken);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        // The token is written synchronously under "fb_id", replacing any earlier token.
        sharedPref.edit().putString(
                "fb_id",
                fbToken
        ).commit();
    }
}
