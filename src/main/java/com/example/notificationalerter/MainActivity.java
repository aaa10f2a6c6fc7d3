/*
 * Lists every installed app sorted by label, lets the user narrow the list with a search box and
 * tick apps, and keeps the ticked package names, a chosen notification sound and a listening
 * on/off flag in one preferences file that NotificationListener reads on every post. The full
 * sorted list in apps never changes after onCreate; filterApps refills the adapter from it on each
 * search edit, and each row's checkbox writes straight through setSelected to preferences. The
 * sound button opens the system ringtone picker and onActivityResult stores its answer. The toggle
 * button flips the stored flag and, when turning on without listener access, opens the system
 * settings screen for granting it.
 */
package com.example.notificationalerter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {

    // The user's choices, read by NotificationListener too.
    static final String PREFS = "notification_alerter";
    /**
     * Holds package names, not labels, so two apps with the same label stay distinct.
     */
    static final String KEY_APPS = "selected_apps";
    /**
     * A URI string; when absent, the listener falls back to the system default notification sound.
     */
    static final String KEY_SOUND = "notification_sound";
    /**
     * Read with default false, so listening is off until the first tap on the toggle.
     */
    static final String KEY_LISTENING = "listening";

    /**
     * Request code that onActivityResult matches to tell the picker's answer apart.
     */
    private static final int PICK_SOUND = 1;

    private SharedPreferences prefs;
    /**
     * In-memory copy of the ticked set; Android requires that the set returned by getStringSet is
     * not modified, hence the new HashSet when loading.
     */
    private Set<String> selectedApps;
    /**
     * Every installed app in sorted order; the adapter only ever holds a filtered subset of it.
     */
    private final List<App> apps = new ArrayList<>();
    private AppAdapter adapter;
    private Button toggleListenerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        selectedApps = new HashSet<>(prefs.getStringSet(KEY_APPS, new HashSet<>()));

        PackageManager pm = getPackageManager();
        // Flag 0 returns every installed app, this one included, which is why it appears in its
        // own list.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            apps.add(new App(info, info.loadLabel(pm).toString()));
        }
        // Lowercasing with Locale.ROOT makes the order ignore case and the device language, e.g.
        // "Camera" < "chat" < "Mail".
        apps.sort(Comparator.comparing(app -> app.name.toLowerCase(Locale.ROOT)));

        adapter = new AppAdapter();
        // The empty query matches every name, because contains("") is always true, so the list
        // starts full.
        filterApps("");
        ((ListView) findViewById(R.id.app_list_view)).setAdapter(adapter);

        ((EditText) findViewById(R.id.search_input)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                filterApps(s.toString());
            }
        });

        findViewById(R.id.choose_notification_button).setOnClickListener(v -> chooseSound());

        toggleListenerButton = findViewById(R.id.toggle_listener_button);
        toggleListenerButton.setOnClickListener(v -> toggleListening());
        // Sets the label from the stored flag, so a restarted activity shows the saved state.
        updateToggleButton();
    }

    private void filterApps(String query) {
        // Both sides are lowercased, so "AT" becomes "at" and matches "Chat" and
        // "NotificationAlerter".
        String q = query.toLowerCase(Locale.ROOT);
        // Rebuilt from the full list each time, so a wider query after a narrow one brings rows
        // back.
        adapter.clear();
        for (App app : apps) {
            if (app.name.toLowerCase(Locale.ROOT).contains(q)) adapter.add(app);
        }
    }

    private void setSelected(String packageName, boolean selected) {
        if (selected) selectedApps.add(packageName);
        else selectedApps.remove(packageName);
        // Stores a new set rather than selectedApps itself, so the stored value is never the
        // object this class keeps changing.
        prefs.edit().putStringSet(KEY_APPS, new HashSet<>(selectedApps)).apply();
    }

    private void chooseSound() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        String sound = prefs.getString(KEY_SOUND, null);
        // Preselects the stored sound in the picker.
        if (sound != null) intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(sound));
        startActivityForResult(intent, PICK_SOUND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or another request leaves the stored sound as it was.
        if (requestCode == PICK_SOUND && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // No uri (silent) leaves no choice: the listener then plays the default sound.
            prefs.edit().putString(KEY_SOUND, uri == null ? null : uri.toString()).apply();
        }
    }

    private void toggleListening() {
        // The new state is the stored one inverted, so the first tap turns listening on.
        boolean listening = !prefs.getBoolean(KEY_LISTENING, false);
        prefs.edit().putBoolean(KEY_LISTENING, listening).apply();
        updateToggleButton();
        ComponentName listener = new ComponentName(this, NotificationListener.class);
        // Settings opens only when turning on and access is missing; the flag is saved either way.
        if (listening && !getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(listener)) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }
    }

    private void updateToggleButton() {
        toggleListenerButton.setText(prefs.getBoolean(KEY_LISTENING, false) ? "Stop listening" : "Start listening");
    }

    /**
     * Pairs each app with its label, loaded once, because sorting and every search read it.
     */
    private static class App {
        final ApplicationInfo info;
        final String name;

        App(ApplicationInfo info, String name) {
            this.info = info;
            this.name = name;
        }
    }

    private class AppAdapter extends ArrayAdapter<App> {
        AppAdapter() {
            super(MainActivity.this, R.layout.list_item_app);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row when one is passed in, inflating only otherwise.
            if (view == null) view = getLayoutInflater().inflate(R.layout.list_item_app, parent, false);
            App app = getItem(position);
            ((ImageView) view.findViewById(R.id.icon_image_view)).setImageDrawable(app.info.loadIcon(getPackageManager()));
            ((TextView) view.findViewById(R.id.name_text_view)).setText(app.name);
            CheckBox checkbox = view.findViewById(R.id.checkbox);
            // A recycled row still carries the listener of the app it showed before; without
            // removing it, setChecked would fire it and tick or untick that other package.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(selectedApps.contains(app.info.packageName));
            // Captures this row's app, so a later click writes to the right package name.
            checkbox.setOnCheckedChangeListener((box, checked) -> setSelected(app.info.packageName, checked));
            return view;
        }
    }
}
