/*
 * Exercises MainActivity only through its views: helpers read the list rows as text, tick a row by
 * clicking its checkbox and answer the sound picker through Robolectric's activity shadow.
 * Preferences persist within one test, so calling start a second time acts as a restart that must
 * show the saved ticks, sound and flag. rows, tick, pickSound and start are also used by the
 * listener test to set up its state.
 */
package com.example.notificationalerter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A sound URI used as the user's pick here and in the listener test.
     */
    static final Uri CHIME = Uri.parse("content://media/internal/audio/media/7");

    @Before
    public void installApps() {
        // package names in another order than the names
        Launch.installApp("com.example.post", "Mail");
        Launch.installApp("com.example.photo", "Camera");
        Launch.installApp("com.example.talk", "Chat");
    }

    /**
     * Builds a fresh activity through create, start and resume.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View row(Activity activity, int i) {
        // Runs queued main-thread work first, so the list reflects the latest adapter changes
        // before its children are read.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt returns null past the last shown row, which ends the loop in rows.
        return ((ListView) activity.findViewById(R.id.app_list_view)).getChildAt(i);
    }

    /** The rows as the screen shows them: "[x] Name" when ticked. */
    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        // Reads row 0, 1, 2 and so on until a row is missing.
        for (View row; (row = row(activity, rows.size())) != null; ) {
            boolean ticked = ((CheckBox) row.findViewById(R.id.checkbox)).isChecked();
            rows.add((ticked ? "[x] " : "[ ] ") + ((TextView) row.findViewById(R.id.name_text_view)).getText());
        }
        return rows;
    }

    static void tick(Activity activity, String name) {
        List<String> rows = rows(activity);
        // indexOf gives -1 for the state the row is not in, so the larger index is the row's
        // position either way.
        int i = Math.max(rows.indexOf("[ ] " + name), rows.indexOf("[x] " + name));
        // Clicking flips the checkbox, whose listener calls setSelected and saves the change.
        row(activity, i).findViewById(R.id.checkbox).performClick();
    }

    /** Opens the sound picker and answers it; returns the picker's intent. */
    static Intent pickSound(Activity activity, int resultCode, Uri picked) {
        activity.findViewById(R.id.choose_notification_button).performClick();
        // Takes the picker intent the activity started; receiveResult then delivers the answer to
        // onActivityResult with the matching request code.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, resultCode,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        return picker;
    }

    private static void search(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.search_input)).setText(text);
    }

    private static String toggleLabel(Activity activity) {
        return ((Button) activity.findViewById(R.id.toggle_listener_button)).getText().toString();
    }

    @Test
    public void listsInstalledAppsByNameWithIcons() {
        MainActivity activity = start();

        // The app itself is listed too; rows follow labels, not package names, whose order here
        // differs.
        assertEquals(List.of("[ ] Camera", "[ ] Chat", "[ ] Mail", "[ ] NotificationAlerter"), rows(activity));
        assertNotNull(((ImageView) row(activity, 0).findViewById(R.id.icon_image_view)).getDrawable());
    }

    @Test
    public void searchNarrowsTheListIgnoringCase() {
        MainActivity activity = start();

        search(activity, "AT");
        // The uppercase query still matches lowercase text in two labels.
        assertEquals(List.of("[ ] Chat", "[ ] NotificationAlerter"), rows(activity));
        search(activity, "xyz");
        assertEquals(List.of(), rows(activity));
        search(activity, "");
        assertEquals(4, rows(activity).size());
    }

    @Test
    public void tickedAppsAreKeptAcrossSearchAndRestart() {
        MainActivity activity = start();
        tick(activity, "Mail");
        tick(activity, "Chat");
        // A second tick on Chat unticks it.
        tick(activity, "Chat");

        search(activity, "ma");
        assertEquals(List.of("[x] Mail"), rows(activity));
        // A new activity reads the saved set, so only Mail is ticked.
        assertEquals(List.of("[ ] Camera", "[ ] Chat", "[x] Mail", "[ ] NotificationAlerter"), rows(start()));
    }

    @Test
    public void chosenSoundIsKeptAndACancelledPickerChangesNothing() {
        MainActivity activity = start();
        Intent picker = pickSound(activity, Activity.RESULT_OK, CHIME);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        // A cancelled answer must not replace CHIME.
        pickSound(activity, Activity.RESULT_CANCELED, Uri.parse("content://media/internal/audio/media/8"));

        picker = pickSound(start(), Activity.RESULT_CANCELED, null);
        // The new activity preselects CHIME in the picker, showing the first pick was stored and
        // the cancel changed nothing.
        assertEquals(CHIME, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

    @Test
    public void toggleSwitchesListeningAndAsksForAccessWhenMissing() {
        MainActivity activity = start();
        View toggle = activity.findViewById(R.id.toggle_listener_button);
        assertEquals("Start listening", toggleLabel(activity));

        toggle.performClick();
        assertEquals("Stop listening", toggleLabel(activity));
        // Turning on without access opens the listener settings screen.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        toggle.performClick();
        // Turning off never opens settings.
        assertEquals("Start listening", toggleLabel(activity));

        shadowOf(activity.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(activity, NotificationListener.class), true);
        toggle.performClick();
        // With access granted, turning on starts no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A restarted activity shows the stored on state.
        assertEquals("Stop listening", toggleLabel(start()));
    }
}
