/*
 * Robolectric tests that drive the app's activation flows through its views: offline entry of a
 * serial suffix and activation code, online activation against a local issuer HTTP server, scanned
 * licences, deep links, and reactivation from settings. Each test builds on AppTestSupport helpers
 * for launching, tapping, typing, closing errors and opening links, and on the Issuer test double
 * for codes, credentials and checking OTPs. Most flows end in otpWorks, which proves that the
 * saved instance produces OTPs the issuer accepts for the expected serial.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class ActivationTest extends AppTestSupport {
    /**
     * A second serial, distinct from SERIAL: its code must be rejected against suffix 1234567, and
     * reactivation uses it to replace the first instance.
     */
    private static final String OTHER = "1007654321";
    private static final String OFF = "unnamed://offlineactivation?";
    private static final String ON = "unnamed://onlineactivation?";
    /**
     * Forty-one digits, one more than any field accepts in these tests; it is used to trip length
     * checks and, rewritten as all nines, a code check.
     */
    private static final String LONG = "12345678901234567890123456789012345678901";

    private void offline(String suffix, String code) {
        type("field_sns", suffix);
        type("field_activation_code", code);
        tap("command_ok");
    }

    private void password(String password, String confirmation) {
        type("field_password", password);
        type("field_confirmation_password", confirmation);
        tap("command_ok");
    }

    /**
     * Counts saved instances, so tests can tell whether activation added, replaced or stored
     * nothing.
     */
    private int count() {
        return Registry.getInstance().getInstances().getItems().size();
    }

    /** The actions screen follows and the login OTP is the issuer's. */
    private void otpWorks(String serial) {
        // Screen 1 follows a finished activation. Tapping the first action shows an OTP that the
        // issuer must verify for the given serial.
        assertEquals(1, app.getScreenId());
        tap("command_action_1");
        assertTrue(issuer.verify(serial, "-", 0, text("dynamic_ResultResponse"), new String[0]));
    }

    @Test
    public void activationScreenOffersTheMethods() {
        launch();
        tap("command_start");
        for (String name : new String[] { "online_activation", "offline_activation", "qrcode_activation" }) {
            assertNotNull(view("command_" + name));
        }
        // With default settings the multi-device method is not offered.
        assertNull(view("command_multi_device_activation"));
        tap("command_activation_offline_help_2");
        assertEquals(43, app.getScreenId());
        assertEquals("Activation codes", text("dynamic_Title"));
        tap("command_ok");
        tap("command_offline_activation");
        assertEquals(9, app.getScreenId());
        tap("command_cancel");
        // Cancel on the offline form returns to the method screen (20), and a second cancel
        // returns to screen 0 with nothing saved.
        assertEquals(20, app.getScreenId());
        tap("command_online_help_activation");
        assertEquals("https://bank.example/help/activation", shadowOf(app).getNextStartedActivity().getDataString());
        tap("command_cancel");
        assertEquals(0, app.getScreenId());
        assertEquals(0, count());
    }

    @Test
    public void offlineActivationSavesTheInstance() {
        activate(SERIAL, PASSWORD);
        assertEquals(SERIAL, text("dynamic_SerialNumber"));
        otpWorks(SERIAL);
        Registry.getInstance().reset();
        assertTrue(Registry.getDeviceInfo((Instance) Registry.getInstance().getInstances().getItems().firstElement()).isActivated());
    }

    @Test
    public void activationCodeAndPasswordRules() {
        launch();
        tap("command_start");
        tap("command_offline_activation");
        // Checks run in order: suffix first, then code, then password. SERIAL "1001234567" minus
        // its first three digits gives the valid suffix "1234567". Eight digits or a letter fail
        // on length.
        offline("", "");
        error("SerialNumberSuffixEmpty");
        offline("12345678", "");
        error("SerialNumberSuffixIncorrectLength");
        offline("12a", "");
        error("SerialNumberSuffixIncorrectLength");
        String code = issuer.activationCode(SERIAL, false);
        offline("1234567", "");
        error("ActivationCodeEmpty");
        offline("1234567", code.substring(1));
        error("ActivationCodeIncorrectLength");
        offline("1234567", "A" + code.substring(1));
        error("ActivationCodeIncorrectFormat");
        // Forty-one nines are reported as a format error, not a length error.
        offline("1234567", LONG.replaceAll(".", "9"));
        error("ActivationCodeIncorrectFormat");
        // A well-formed code issued for another serial is rejected as invalid.
        offline("1234567", issuer.activationCode(OTHER, false));
        error("ActivationCodeInvalid");
        offline("1234567", code);
        assertEquals(32, app.getScreenId());
        password("", "");
        error("PasswordEmpty");
        // "12ab" fails on its characters, while PASSWORD "1234" passes.
        password("12ab", "12ab");
        error("PasswordCharactersInvalid");
        password(PASSWORD, "1235");
        error("ConfirmationPasswordIncorrect");
        password(PASSWORD, PASSWORD);
        otpWorks(SERIAL);
    }

    @Test
    public void alphanumericCodeWithoutPasswordActivatesAtOnce() throws Exception {
        // With this activation setting, an alphanumeric code skips the password step and goes
        // straight to the actions screen.
        settings("activation.sv=01020103000000000000000000000000000000000000002A");
        launch();
        tap("command_start");
        tap("command_offline_activation");
        offline("1234567", issuer.activationCode(SERIAL, true));
        otpWorks(SERIAL);
    }

    @Test
    public void onlineActivationAsksTheIssuer() throws Exception {
        // Port 0 lets the server take any free port. That port goes into server.url before launch,
        // because settings are read at start.
        HttpServer server = issuer.serve(0);
        try {
            settings("server.url=http://127.0.0.1:" + server.getAddress().getPort());
            launch();
            tap("command_start");
            tap("command_online_activation");
            tap("command_ok");
            error("IdentifierEmpty");
            // Fields of the returned array are used as serial [0], authorization code [1] and
            // activation password [2].
            String[] user = issuer.credentials("alice");
            type("field_identifier", "alice");
            type("field_authorization_code", "0");
            type("field_activation_password", user[2]);
            tap("command_ok");
            // The issuer is called off the main thread, so the test polls until the error view
            // appears.
            waitFor(() -> view("error_AuthorizationCodeInvalid") != null);
            tap("command_ok");
            // After the error the identifier stays filled, so only the authorization code is
            // retyped.
            assertEquals("alice", text("field_identifier"));
            type("field_authorization_code", user[1]);
            tap("command_ok");
            waitFor(() -> app.getScreenId() == 33);
            password(PASSWORD, PASSWORD);
            otpWorks(user[0]);
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void scannedLicenceActivates() {
        launch();
        tap("command_start");
        tap("command_qrcode_activation");
        // An image text with a serial but no valid licence is refused.
        type("field_scanned_image", "T=1&SN=" + SERIAL);
        tap("command_ok");
        error("MultiDeviceLicenseActivationMessageImageNotValid");
        type("field_scanned_image", issuer.licence(SERIAL));
        tap("command_ok");
        assertEquals(34, app.getScreenId());
        password(PASSWORD, PASSWORD);
        otpWorks(SERIAL);
    }

    @Test
    public void reactivationFromSettingsReplacesTheData() {
        activate(SERIAL, PASSWORD);
        tap("command_settings");
        tap("command_reactivation");
        // Reactivation opens the method screen. Cancelling there returns to the actions screen
        // with the old activation intact.
        assertEquals(20, app.getScreenId());
        tap("command_cancel");
        assertEquals(1, app.getScreenId());
        tap("command_settings");
        tap("command_reactivation");
        offlineActivation(OTHER, "5678");
        otpWorks(OTHER);
        // One instance remains, so reactivation replaced the data instead of adding to it.
        assertEquals(1, count());
    }

    @Test
    public void offlineLinkFillsTheForm() {
        launch();
        String code = issuer.activationCode(SERIAL, false);
        // The link fills the offline form on screen 9 but does not submit it; the OK tap does.
        link(OFF + "serialnumber=1234567&activationcode=" + code);
        assertEquals(9, app.getScreenId());
        assertEquals("1234567", text("field_sns"));
        assertEquals(code, text("field_activation_code"));
        tap("command_ok");
        password(PASSWORD, PASSWORD);
        otpWorks(SERIAL);
    }

    @Test
    public void onlineLinkFillsTheForm() {
        launch();
        link(ON + "identifier=alice&authorizationcode=A1b2&activationpassword=x9");
        assertEquals(10, app.getScreenId());
        assertEquals("alice", text("field_identifier"));
        assertEquals("A1b2", text("field_authorization_code"));
        assertEquals("x9", text("field_activation_password"));
    }

    @Test
    public void linkParameterChecks() throws Exception {
        launch();
        // Rejected in turn: an eight-digit serial, a letter in the serial, letters in the code, a
        // 42-character code, a letter in erc, and 41-character userid, identifier, authorization
        // code and password.
        for (String url : new String[] { OFF + "serialnumber=12345678", OFF + "serialnumber=12a", OFF + "activationcode=12ab",
            OFF + "activationcode=9" + LONG, OFF + "erc=1x", OFF + "userid=" + LONG, ON + "identifier=" + LONG,
            ON + "authorizationcode=" + LONG, ON + "activationpassword=" + LONG }) {
            link(url);
            assertNotNull(url, view("error_AutoLaunchError"));
            tap("command_ok");
        }
        String valid = OFF + "serialnumber=1234567&activationcode=" + issuer.activationCode(SERIAL, false);
        // The settings file is appended to while the app runs, and each following link is expected
        // to obey the latest value.
        settings("activation.offline=false");
        link(valid);
        error("AutoLaunchError");
        // Even with offline activation back on, secure messaging still blocks the link.
        settings("activation.offline=true", "feature.secureMessaging=true");
        link(valid);
        error("AutoLaunchError");
        settings("feature.secureMessaging=false");
        activate(SERIAL, PASSWORD);
        link(valid);
        error("SerialNumberAlreadyActivated");
        // With multiple instances allowed, the link opens the form instead of failing at once.
        // Submitting it reports the duplicate serial and leaves the form on screen 9.
        settings("feature.multiInstance=true");
        link(valid);
        tap("command_ok");
        error("SerialNumberAlreadyActivated");
        assertEquals(9, app.getScreenId());
    }
}
