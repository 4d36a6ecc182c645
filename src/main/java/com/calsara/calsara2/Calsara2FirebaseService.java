/*
 * Stores the device's push token and shows incoming push messages. A token is saved in the default
 * shared preferences under one key, with "D" standing for no token, and getToken reads it back
 * only while notifications are enabled, so the page gets "D" otherwise. A message's notification
 * body is shown as a short toast. getToken reaches the app context through
 * MainActivity.main_activity, so it works only after MainActivity.onCreate has set that field.
 */
package com.calsara.calsara2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class Calsara2FirebaseService extends FirebaseMessagingService {
    private static final String DISABLED_NOTIF = "D";
    private static final String PS_TOKEN = "SAVED_TOKEN2";

    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        saveToken(getBaseContext(), token);
    }

    @Override
    public final void onMessageReceived(final RemoteMessage remoteMessage) {
        // Toasts need a looper thread, so the display is posted to the main looper instead of
        // running on the thread that delivers the message.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (remoteMessage != null && remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
                    // Messages without a notification body show nothing.
                    Toast.makeText(Calsara2FirebaseService.this.getBaseContext(), remoteMessage.getNotification().getBody(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void saveToken(Context context, String token) {
        // A null token is stored as the "D" marker, so readers see the same value as when nothing
        // was ever saved.
        if (token == null) {
            token = DISABLED_NOTIF;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes only on change; because a missing key already reads as "D", saving "D" on a fresh
        // install writes nothing.
        if (!token.equals(sp.getString(PS_TOKEN, DISABLED_NOTIF))) {
            sp.edit().putString(PS_TOKEN, token).apply();
        }
    }

    public static String getToken() {
        String token = DISABLED_NOTIF;
        Context context = MainActivity.main_activity.getBaseContext();
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        // With notifications off, any stored token is withheld and "D" is returned instead.
        if (managerCompat.areNotificationsEnabled()) {
            token = PreferenceManager.getDefaultSharedPreferences(context).getString(PS_TOKEN, DISABLED_NOTIF);
        }
        return token;
    }
}
