package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app and drives it through its views, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final String SERIAL = "1001234567";
    protected static final String PASSWORD = "1234";

    protected Issuer issuer;
    protected ActivityController<MainActivity> controller;
    protected MainActivity app;

    @Before
    public void createIssuer() throws IOException {
        issuer = new Issuer();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Overrides settings ("key=value" lines) in the app's files folder; call before launch.
     */
    protected void settings(String... lines) throws IOException {
        FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.properties"), true);
        for (String line : lines) {
            out.write(line + "\n");
        }
        out.close();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        return app;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected View view(String name) {
        idle();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id == 0 ? null : app.findViewById(id);
    }

    protected void tap(String name) {
        View view = view(name);
        assertNotNull("no " + name + " on screen " + app.getScreenId(), view);
        view.performClick();
        idle();
    }

    protected void type(String name, String text) {
        ((TextView) view(name)).setText(text);
    }

    protected String text(String name) {
        View view = view(name);
        assertNotNull("no " + name + " on screen " + app.getScreenId(), view);
        return ((TextView) view).getText().toString();
    }

    /**
     * @return the first view showing the text, or null
     */
    protected View find(String text) {
        idle();
        ArrayList<View> found = new ArrayList<View>();
        app.findViewById(android.R.id.content).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Checks that the error is shown, then closes it.
     */
    protected void error(String key) {
        assertNotNull(key, view("error_" + key));
        tap("command_ok");
    }

    /**
     * Opens a link in the running app: it is paused, gets the intent and resumes.
     */
    protected void link(String url) {
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        controller.resume();
        idle();
    }

    /**
     * Ends the session and starts a new one.
     */
    protected void relog() {
        controller.pause();
        controller.resume();
        tap("command_start");
    }

    /**
     * @return the address of the next intent the app started, or null
     */
    protected String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * Waits for a worker thread's result to reach the screen.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out on screen " + app.getScreenId(), System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Launches the app and activates the serial number offline with a password, up to the
     * actions screen.
     */
    protected void activate(String serial, String password) {
        if (app == null) {
            launch();
        }
        tap("command_start");
        offlineActivation(serial, password);
    }

    /**
     * Activates the serial number offline with a password, from the activation screen.
     */
    protected void offlineActivation(String serial, String password) {
        tap("command_offline_activation");
        type("field_sns", serial.substring(3));
        type("field_activation_code", issuer.activationCode(serial, false));
        tap("command_ok");
        type("field_password", password);
        type("field_confirmation_password", password);
        tap("command_ok");
    }
}
