/*
 * Robolectric tests that set configuration lines, launch or activate the app through the
 * AppTestSupport helpers, and then assert screen ids and error views for the checks run at start,
 * resume or link handling. These cover root detection, a changed activation template, the camera
 * and location requirements, token links, IVR dial suffixes, which web targets may open, the idle
 * timer and the held password. Each test applies its settings before the launch, resume or tap
 * that it checks. The helpers restart, locations, fix, dial and ivr keep that setup short.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;

public class DeviceCheckTest extends AppTestSupport {

    /**
     * Pauses before newIntent and resumes after it, the lifecycle order Android uses when a new
     * intent reaches a running activity. idle() then runs the queued main-looper work, so the next
     * tap and assertion see the settled screen.
     */
    private void restart(Intent intent) {
        controller.pause();
        controller.newIntent(intent);
        controller.resume();
        idle();
    }

    /**
     * Switches the GPS and network providers together, so a check that reads either provider sees
     * the same state. Fine location permission is granted on every call, so permission is never
     * what makes a location check fail. The shadow is returned so callers can push fixes with
     * simulateLocation.
     */
    private ShadowLocationManager locations(boolean on) {
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return locations;
    }

    /**
     * Only the provider and the current time are set, with no coordinates. The tests therefore
     * depend on a fix arriving, not on where it is.
     */
    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Fails unless action 6 started a dial intent. It returns the whole tel: URI, so the IVR test
     * compares the number together with any suffix appended to it.
     */
    private String dial() {
        tap("command_action_6");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Each argument is put as a String extra, even when null. The three keys are therefore always
     * present in the intent, sometimes with null values.
     */
    private static Intent ivr(String postd, String pause, String enabled) {
        return new Intent().putExtra("IVRPOSTD", postd).putExtra("IVRPAUSE", pause).putExtra("IVRENABLED", enabled);
    }

    @Test
    public void rootedDeviceIsBlocked() throws Exception {
        settings("policy.rootAction=block");
        // Build tags that include test-keys make this launch count as rooted. With the block
        // policy, start stays on screen 0 and shows the error. After switching to warn on the same
        // launch, start reaches 20 without it.
        ShadowBuild.setTags("release-keys,test-keys");
        launch();
        tap("command_start");
        assertNotNull(view("error_RootDetection"));
        assertEquals(0, app.getScreenId());
        tap("command_ok");
        settings("policy.rootAction=warn");
        tap("command_start");
        assertNull(view("error_RootDetection"));
        assertEquals(20, app.getScreenId());
    }

    @Test
    public void changedTemplateResetsTheApp() throws Exception {
        activate(SERIAL, PASSWORD);
        // The template is changed after activation, and the pause and resume pair below lets the
        // app see it. Start then lands on 35 with the modified-template error, and back from there
        // leads to 20.
        settings("activation.sv=01010103000000000000000000000000000000000000002B");
        controller.pause();
        controller.resume();
        tap("command_start");
        assertEquals(35, app.getScreenId());
        assertNotNull(view("error_SVModified"));
        tap("command_ok");
        app.onBackPressed();
        idle();
        assertEquals(20, app.getScreenId());
    }

    @Test
    public void multiDeviceNeedsACamera() throws Exception {
        settings("feature.multiDevice=true");
        launch();
        // The camera feature is turned off after launch, so the camera check is made at the start
        // tap. Turning it back on lets the same start succeed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        tap("command_start");
        assertNotNull(view("error_CameraMandatory"));
        tap("command_ok");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        tap("command_start");
        assertNull(view("error_CameraMandatory"));
        assertEquals(20, app.getScreenId());
    }

    @Test
    public void requiredLocationNeedsTheService() throws Exception {
        settings("location.required=true");
        launch();
        // With both providers off, start stops on 35 with the location message. Providers are
        // enabled and a fix is fed before back, and a later start stays on 20. The waitFor then
        // requires the GeolocationManager singleton to report a location.
        locations(false);
        tap("command_start");
        assertEquals(35, app.getScreenId());
        assertNotNull(find("Turn on the location service."));
        locations(true).simulateLocation(fix());
        app.onBackPressed();
        idle();
        assertEquals(20, app.getScreenId());
        tap("command_cancel");
        tap("command_start");
        assertEquals(20, app.getScreenId());
        waitFor(() -> GeolocationManager.getInstance().isLocated());
    }

    @Test
    public void tokenWaitsForTheLocation() throws Exception {
        // When the Login tab needs a location, action 1 shows the waiting text and no response
        // until a fix arrives. The response then verifies as application 0 with no data fields.
        settings("feature.geolocation=true", "tab.Login.location=true");
        activate(SERIAL, PASSWORD);
        ShadowLocationManager locations = locations(true);
        tap("command_action_1");
        assertNotNull(find("Getting your location..."));
        assertNull(view("dynamic_ResultResponse"));
        locations.simulateLocation(fix());
        waitFor(() -> view("dynamic_ResultResponse") != null);
        assertTrue(issuer.verify(SERIAL, "-", 0, text("dynamic_ResultResponse"), null));
    }

    @Test
    public void tokenLinkStartsTheChallenge() throws Exception {
        settings("activation.serialPrefix=ABC");
        activate("ABC1234567", PASSWORD);
        // The link carries the serial in lower case and still selects ABC1234567. The challenge
        // 4321 is pre-filled in field 1 of the password screen 6.
        link("unnamed://challenge?serialnumber=abc1234567&challenge=4321");
        assertEquals(6, app.getScreenId());
        assertEquals("4321", text("field_data_field_1"));
        type("field_password", PASSWORD);
        tap("command_ok");
        assertTrue(issuer.verify("ABC1234567", "-", 1, text("dynamic_ResultResponse"), new String[] { "4321" }));
    }

    @Test
    public void tokenLinkChecks() throws Exception {
        activate(SERIAL, PASSWORD);
        // Each link up to the empty action is refused: a nine-digit challenge, a 17-character
        // dtf2, an unknown serial and an unknown action name. An empty action only shows screen 1,
        // and with security.lock on a valid challenge link also leaves screen 1.
        link("unnamed://Challenge?serialnumber=" + SERIAL + "&challenge=123456789");
        assertNotNull(view("error_AutoLaunchError"));
        link("unnamed://Sign?serialnumber=" + SERIAL + "&dtf1=a&dtf2=12345678901234567");
        assertNotNull(view("error_AutoLaunchError"));
        link("unnamed://Challenge?serialnumber=1009999999&challenge=1234");
        assertNotNull(view("error_AutoLaunchSerialNumberNotFound"));
        link("unnamed://Nothing?serialnumber=" + SERIAL);
        assertNotNull(view("error_AutoLaunchError"));
        link("unnamed://?serialnumber=" + SERIAL);
        assertEquals(1, app.getScreenId());
        settings("security.lock=true");
        link("unnamed://Challenge?serialnumber=" + SERIAL + "&challenge=1234");
        assertEquals(1, app.getScreenId());
        settings("security.lock=false", "feature.multiInstance=true");
        // With multiInstance on, a link without a serial is refused as serial not found. A Sign
        // link with three fields fills field 2 with its dtf2 value.
        link("unnamed://Challenge?challenge=1234");
        assertNotNull(view("error_AutoLaunchSerialNumberNotFound"));
        link("unnamed://Sign?serialnumber=" + SERIAL + "&dtf1=a&dtf2=b&dtf3=c");
        assertEquals("b", text("field_data_field_2"));
    }

    @Test
    public void ivrPostdIsStoredAndApplied() throws Exception {
        settings("ivr.postd=77");
        // The activity is built with an intent that has IVRPOSTD but no IVRENABLED, so the first
        // dial uses the configured postd 77. In the later restarts, enabled true appends IVRPOSTD
        // after a comma, a null IVRPOSTD appends nothing, and enabled false appends only "p".
        controller = Robolectric.buildActivity(MainActivity.class, ivr("123", null, null)).setup();
        app = controller.get();
        activate(SERIAL, PASSWORD);
        assertEquals("tel:+3225550100,77", dial());
        restart(ivr("123", ",", "true"));
        tap("command_start");
        assertEquals("tel:+3225550100,123", dial());
        restart(ivr("105", ",", "true"));
        tap("command_start");
        assertEquals("tel:+3225550100,105", dial());
        restart(ivr(null, null, "true"));
        tap("command_start");
        assertEquals("tel:+3225550100", dial());
        restart(ivr("123", ",", "false"));
        tap("command_start");
        assertEquals("tel:+3225550100p", dial());
    }

    @Test
    public void messagesMustBeAllowed() throws Exception {
        settings("tab.Web.url=https://evil.example/");
        activate(SERIAL, PASSWORD);
        tap("command_action_5");
        assertNotNull(view("error_AutoLaunchError"));
        assertNull(shadowOf(app).getNextStartedActivity());
        tap("command_ok");
        settings("tab.Web.url=", "tab.Web.text=");
        controller.pause();
        controller.resume();
        tap("command_start");
        tap("command_action_5");
        assertNotNull(view("error_AutoLaunchError"));
        tap("command_ok");
        settings("tab.Web.url=https://bank.example/x");
        controller.pause();
        controller.resume();
        tap("command_start");
        tap("command_action_5");
        assertEquals("https://bank.example/x", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void idleTimerCancelsTheScreen() throws Exception {
        // With a one-second monitoring timeout, the password screen 6 opened by action 2 returns
        // to screen 1 without any input.
        settings("monitoring.enabled=true", "monitoring.timeout=1");
        activate(SERIAL, PASSWORD);
        tap("command_action_2");
        assertEquals(6, app.getScreenId());
        waitFor(() -> app.getScreenId() == 1);
    }

    @Test
    public void heldPasswordExpires() throws Exception {
        settings("password.timeout=1");
        activate(SERIAL, PASSWORD);
        // With a one-second password timeout, the held password is dropped by itself, so action 1
        // asks for it again on screen 6.
        waitFor(() -> !PasswordHolder.hasPassword());
        tap("command_action_1");
        assertEquals(6, app.getScreenId());
        assertNotNull(view("field_password"));
    }
}
