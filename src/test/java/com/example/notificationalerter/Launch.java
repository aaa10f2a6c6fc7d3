/*
 * Runs the app under Robolectric as if launched from the home screen and prints what the screen
 * shows: the launched component, both button labels and the list rows with their ticks. Its
 * installApp helper is shared by the other test classes to register a fake installed package with
 * a given label.
 */
package com.example.notificationalerter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, here: three apps are installed and the user taps the launcher icon. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Registers a package whose label is the given name, visible to getInstalledApplications in
     * MainActivity.
     */
    static void installApp(String packageName, String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A non-localized label lets loadLabel return the name without any string resource.
        info.applicationInfo.nonLocalizedLabel = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void start() {
        installApp("com.example.mail", "Mail");
        installApp("com.example.camera", "Camera");
        installApp("com.example.chat", "Chat");
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the app's own launcher activity from its manifest, as the home screen would.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives the activity through create, start and resume, so onCreate has filled the
        // list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        System.out.println("Started " + launcher.getComponent().flattenToShortString());
        System.out.println("[" + ((Button) activity.findViewById(R.id.choose_notification_button)).getText() + "]");
        System.out.println("[" + ((Button) activity.findViewById(R.id.toggle_listener_button)).getText() + "]");
        MainActivityTest.rows(activity).forEach(System.out::println);
    }
}
