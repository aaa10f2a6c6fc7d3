/*
 * Plays a sound for each posted notification whose package is ticked while listening is on,
 * re-reading MainActivity's preferences on every post so changes apply at once. The stored sound
 * URI is used, or the system default notification sound when none is stored.
 */
package com.example.notificationalerter;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;

public class NotificationListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        SharedPreferences prefs = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE);
        if (!prefs.getBoolean(MainActivity.KEY_LISTENING, false)) return;
        if (!prefs.getStringSet(MainActivity.KEY_APPS, new HashSet<>()).contains(sbn.getPackageName())) return;

        String sound = prefs.getString(MainActivity.KEY_SOUND, null);
        Uri uri = sound == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(sound);
        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
        // getRingtone yields null when the URI can't be loaded; then nothing plays and there is no
        // fallback.
        if (ringtone != null) ringtone.play();
    }
}
