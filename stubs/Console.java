/*
 * Runs the app inside a Robolectric JUnit test driven by stdin lines, printing the view tree and
 * any started intents after each command.
 */
package unnamed;

// Stand-in for an Android device: runs MainActivity in a Robolectric sandbox from a terminal.
// It prints the shown screen (each view's id name and text) and every intent the app starts, and
// reads commands from stdin: tap <id-name>, type <id-name> <text>, back, link <url>, wait <ms>,
// show, quit. A view without an id (command 800) is tapped by its text: tap "<text>". Start it with stubs/run-app (see the README).

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Console {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Unlike a real device, a camera is always reported and fine location is granted without
        // asking the user.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(50.85);
        location.setLongitude(4.35);
        location.setTime(System.currentTimeMillis());
        // The location is one fixed point stamped with the current time, not a live fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        String settings = System.getProperty("console.settings");
        if (settings != null && settings.length() > 0) {
            Files.copy(new File(settings).toPath(), new File(app.getFilesDir(), "settings.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        print(activity);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !activity.isFinishing(); line = in.readLine()) {
            String[] words = line.trim().split(" ", 3);
            String command = words[0];
            if (command.isEmpty() || command.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                if ("quit".equals(command)) {
                    break;
                } else if ("tap".equals(command)) {
                    // performClick does not call onUserInteraction as a real touch would, so it is
                    // called here first.
                    activity.onUserInteraction();
                    find(activity, line.trim().substring(4)).performClick();
                } else if ("type".equals(command)) {
                    ((EditText) find(activity, words[1])).setText(words.length > 2 ? words[2] : "");
                } else if ("back".equals(command)) {
                    activity.onUserInteraction();
                    activity.onBackPressed();
                } else if ("link".equals(command)) {
                    controller.pause();
                    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.trim().substring(5))));
                    controller.resume();
                } else if ("wait".equals(command)) {
                    // The looper's clock follows the real time, so timers posted by the app fire.
                    long last = System.currentTimeMillis();
                    long end = last + Long.parseLong(words[1]);
                    while (last < end) {
                        Thread.sleep(20);
                        long now = System.currentTimeMillis();
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                        last = now;
                    }
                } else if (!"show".equals(command)) {
                    System.out.println("commands: tap <id-name>|\"<text>\", type <id-name> <text>, back, link <url>, wait <ms>, show, quit");
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            print(activity);
        }
        if (activity.isFinishing()) {
            System.out.println("(the app closed)");
        }
    }

    private static View find(MainActivity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null && name.startsWith("\"")) {
            ArrayList<View> found = new ArrayList<View>();
            activity.findViewById(android.R.id.content).findViewsWithText(found, name.replace("\"", ""), View.FIND_VIEWS_WITH_TEXT);
            view = found.isEmpty() ? null : found.get(0);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        return view;
    }

    private static void print(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        print(activity, activity.findViewById(android.R.id.content), "");
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("intent: " + intent.getAction() + " " + intent.getData());
        }
        System.out.println();
    }

    private static void print(MainActivity activity, View view, String indent) {
        String name = view.getId() == View.NO_ID ? null : activity.getResources().getResourceEntryName(view.getId());
        if (view instanceof EditText) {
            System.out.println(indent + name + " = [" + ((EditText) view).getText() + "]");
        } else if (view instanceof Button) {
            System.out.println(indent + "(" + (name == null ? "no id" : name) + ") " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            System.out.println(indent + (name == null ? "" : name + ": ") + ((TextView) view).getText());
        } else if (name != null && name.startsWith("view_")) {
            System.out.println(indent + "[" + name + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(activity, group.getChildAt(i), name != null && name.startsWith("view_") ? indent + "  " : indent);
            }
        }
    }
}
