/*
 * Tests NotificationListener by posting a made-up notification straight to a service built by
 * Robolectric and collecting the sources of media players that reached the started state. Setup
 * makes only two URIs loadable, installs two apps, ticks Mail and turns listening on through
 * MainActivity's own views, so the listener reads the same preferences the screen wrote. Each test
 * then changes one setting and checks which sound, if any, plays.
 */
package com.example.notificationalerter;

import static com.example.notificationalerter.MainActivityTest.CHIME;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    /**
     * The system default notification URI, expected when no sound was chosen.
     */
    private static final Uri DEFAULT_SOUND = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * Shadows of every media player created, filled by the create listener.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // only these two sounds can be loaded
        for (Uri sound : List.of(CHIME, DEFAULT_SOUND)) {
            // MediaInfo(1000, 0) gives the sound a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        Launch.installApp("com.example.post", "Mail");
        Launch.installApp("com.example.photo", "Camera");
        activity = MainActivityTest.start();
        // Only Mail is ticked; Camera stays unticked for the negative case.
        MainActivityTest.tick(activity, "Mail");
        activity.findViewById(R.id.toggle_listener_button).performClick();
    }

    /** The sounds played when the app posts a notification. */
    private List<Uri> alertFor(String packageName) {
        // Cleared first, so only players created for this post are counted.
        players.clear();
        // The listener reads only the package name; the other arguments just fill the constructor.
        Robolectric.setupService(NotificationListener.class).onNotificationPosted(new StatusBarNotification(packageName,
                packageName, 1, null, 10001, 0, new Notification(), Process.myUserHandle(), null, 0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Uri> played = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // Only started players count, so a sound that fails to load adds nothing.
            if (player.getState() == ShadowMediaPlayer.State.STARTED) played.add(player.getSourceUri());
        }
        return played;
    }

    @Test
    public void tickedAppPlaysTheChosenSound() {
        MainActivityTest.pickSound(activity, Activity.RESULT_OK, CHIME);
        assertEquals(List.of(CHIME), alertFor("com.example.post"));
    }

    @Test
    public void untickedAppOrListeningOffPlaysNothing() {
        assertEquals(List.of(), alertFor("com.example.photo"));
        // Turns listening off again.
        activity.findViewById(R.id.toggle_listener_button).performClick();
        assertEquals(List.of(), alertFor("com.example.post"));
    }

    @Test
    public void defaultSoundWhenNoneChosenAndNothingForAnUnloadableOne() {
        assertEquals(List.of(DEFAULT_SOUND), alertFor("com.example.post"));
        // This URI is not among the loadable ones, and nothing plays instead of the default.
        MainActivityTest.pickSound(activity, Activity.RESULT_OK, Uri.parse("content://media/internal/audio/media/404"));
        assertEquals(List.of(), alertFor("com.example.post"));
    }
}
