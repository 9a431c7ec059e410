/*
 * Drives the activated app's settings menu (screen 2) through the shared test support: each test
 * opens the menu, follows one entry, and checks screen ids, texts and errors. Several tests
 * confirm an effect by making a Login OTP and checking it with the issuer. The helpers wrap
 * repeated sequences, and otp() starts a new session so each OTP is made from the start screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpServer;


import org.junit.Test;

public class SettingsMenuTest extends AppTestSupport {

    /**
     * Every test here starts from this menu, reached after activating with the shared serial and
     * password.
     */
    private void menu() {
        activate(SERIAL, PASSWORD);
        tap("command_settings");
        assertEquals(2, app.getScreenId());
    }

    private void back(int screen) {
        app.onBackPressed();
        // Idling lets work posted by the back press finish before the screen id is read.
        idle();
        assertEquals(screen, app.getScreenId());
    }

    /** A Login OTP in a new session, typing the password; null when it is refused. */
    private String otp(String password) {
        // Pausing and resuming starts a new session, so the OTP flow begins from the start screen
        // whatever screen the test was on.
        controller.pause();
        controller.resume();
        tap("command_start");
        tap("command_action_1");
        type("field_password", password);
        tap("command_ok");
        // A missing result view means the password was refused, and callers then look for the
        // error view.
        return view("dynamic_ResultResponse") == null ? null : text("dynamic_ResultResponse");
    }

    private void changePassword(String old, String password, String confirmation) {
        type("field_old_password", old);
        type("field_new_password", password);
        type("field_confirmation_password", confirmation);
        tap("command_ok");
    }

    @Test
    public void providerInfo() {
        menu();
        tap("command_provider_info");
        assertEquals(13, app.getScreenId());
        assertEquals("Example Bank, help desk +32 2 555 01 00, bank.example", text("label_ProviderInfo"));
        tap("command_ok");
        assertEquals(2, app.getScreenId());
    }

    @Test
    public void deviceInfoListsTheInstances() throws Exception {
        settings("feature.multiInstance=true", "feature.instanceList=true");
        menu();
        tap("command_digipass_info");
        assertEquals(4, app.getScreenId());
        assertEquals(SERIAL, text("dynamic_SerialNumber"));
        assertEquals("8 digits, 1 data fields", text("dynamic_ApplicationCounter_2"));
        assertEquals(FlowManager.getVersion(), text("dynamic_Build"));
        tap("command_ok");
        tap("command_cancel");
        tap("command_cancel");
        // After backing out of the info screen and two menus, a second instance is activated
        // offline, and the info screen must then show both serial numbers.
        tap("command_add_instance");
        offlineActivation("1007654321", PASSWORD);
        tap("command_settings");
        tap("command_digipass_info");
        assertNotNull(find(SERIAL));
        assertNotNull(find("1007654321"));
        tap("command_ok");
        assertEquals(2, app.getScreenId());
    }

    @Test
    public void changePassword() {
        menu();
        tap("command_change_password");
        assertEquals(3, app.getScreenId());
        changePassword(PASSWORD, "5678", "5678");
        assertEquals(2, app.getScreenId());
        // The new password must yield an OTP the issuer accepts, and the old one must now be
        // refused.
        assertTrue(issuer.verify(SERIAL, "-", 0, otp("5678"), null));
        assertNull(otp(PASSWORD));
        assertNotNull(view("error_PasswordWrong"));
    }

    @Test
    public void changePasswordErrors() {
        menu();
        tap("command_change_password");
        changePassword("9999", "5678", "5678");
        assertNotNull(view("error_PasswordWrong"));
        assertEquals(3, app.getScreenId());
        tap("command_ok");
        changePassword(PASSWORD, "5678", "5679");
        assertNotNull(view("error_ConfirmationPasswordIncorrect"));
        tap("command_ok");
        changePassword(PASSWORD, "56a8", "56a8");
        assertNotNull(view("error_NewPasswordCharactersInvalid"));
        // None of the three refused attempts changed the password, so the original one still makes
        // a valid OTP.
        assertTrue(issuer.verify(SERIAL, "-", 0, otp(PASSWORD), null));
    }

    @Test
    public void manualTimeShiftsTheOtp() {
        menu();
        tap("command_sync_time_manual");
        assertEquals(22, app.getScreenId());
        type("field_date", "");
        tap("command_ok");
        error("CouldNotInitializeServerTime");
        type("field_date", String.valueOf(System.currentTimeMillis() + 3600000));
        tap("command_ok");
        assertEquals(2, app.getScreenId());
        String otp = otp(PASSWORD);
        // verify accepts only the current step and the steps on either side of it. With the
        // 30-second steps this test assumes, one hour is 120 steps away, so the shifted OTP fails.
        assertFalse(issuer.verify(SERIAL, "-", 0, otp, null));
        // The expected step uses the clock plus 3600 s. The step before it is also accepted, since
        // the clock may cross a step boundary between making the OTP and this line.
        long step = (System.currentTimeMillis() / 1000 + 3600) / 30;
        assertTrue(otp.equals(issuer.otp(SERIAL, "-", 0, step, null)) || otp.equals(issuer.otp(SERIAL, "-", 0, step - 1, null)));
    }

    @Test
    public void serverTime() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to point server.url at this
        // issuer; its /time answers in seconds.
        HttpServer server = issuer.serve(0);
        settings("server.url=http://127.0.0.1:" + server.getAddress().getPort());
        menu();
        tap("command_sync_time_manual");
        // A manual date far in the past makes a large shift, so a shift near zero afterwards shows
        // that the automatic sync replaced it.
        type("field_date", "1000000");
        tap("command_ok");
        tap("command_sync_time_auto");
        waitFor(() -> find("Getting the server time...") == null);
        // With the server stopped, the second automatic sync below fails with
        // error_NetworkNotReachable.
        server.stop(0);
        assertEquals(2, app.getScreenId());
        tap("command_sync_time_manual");
        String shift = text("dynamic_ClientServerTimeShift");
        assertTrue(shift, Math.abs(Long.parseLong(shift)) <= 1);
        tap("command_cancel");
        tap("command_sync_time_auto");
        waitFor(() -> view("error_NetworkNotReachable") != null);
    }

    @Test
    public void languageChangesTheTexts() {
        menu();
        tap("command_language_selection_1");
        assertEquals(31, app.getScreenId());
        assertEquals("Français", text("command_language_selection_2"));
        tap("command_language_selection_2");
        assertEquals(2, app.getScreenId());
        assertEquals("Fournisseur", text("command_provider_info"));
        // The new session's start screen is still in French, so the language choice outlasts the
        // menu.
        controller.pause();
        controller.resume();
        tap("command_start");
        assertEquals("Réglages", text("command_settings"));
    }

    @Test
    public void helpPage() {
        menu();
        tap("command_settings_offline_help_2");
        assertEquals(45, app.getScreenId());
        assertEquals("Activation codes", text("dynamic_Title"));
        assertTrue(text("dynamic_FreeText").startsWith("The serial number suffix"));
        tap("command_ok");
        assertEquals(2, app.getScreenId());
    }

    @Test
    public void deactivationPasswordChecks() {
        menu();
        find("Deactivate").performClick();
        tap("command_ok");
        assertEquals(46, app.getScreenId());
        // Empty, non-digit and wrong passwords each give their own message. Even the right
        // password then ends at a failed biometric step, and the app stays on screen 46.
        tap("command_ok");
        assertNotNull(find("Enter your password."));
        tap("command_ok");
        type("field_password", "12a");
        tap("command_ok");
        assertNotNull(find("The password may only hold digits."));
        tap("command_ok");
        type("field_password", "9999");
        tap("command_ok");
        assertNotNull(view("error_PasswordWrong"));
        tap("command_ok");
        type("field_password", PASSWORD);
        tap("command_ok");
        assertNotNull(find("Biometric authentication failed."));
        assertEquals(46, app.getScreenId());
    }

    @Test
    public void biometricDeactivationFails() throws Exception {
        // With the biometric feature on, confirming goes straight to the biometric check and skips
        // the password screen 46, and its failure returns to the menu.
        settings("feature.biometric=true");
        menu();
        find("Deactivate").performClick();
        assertNotNull(find("Deactivate the app?"));
        tap("command_ok");
        assertNotNull(find("Biometric authentication failed."));
        assertEquals(2, app.getScreenId());
    }

    @Test
    public void backFromTheMenus() {
        menu();
        // Cancel leaves the menu for screen 1. The back presses below keep the settings and
        // provider screens in place but take the password change screen (3) to screen 20.
        tap("command_cancel");
        assertEquals(1, app.getScreenId());
        tap("command_settings");
        back(2);
        tap("command_provider_info");
        back(13);
        tap("command_ok");
        tap("command_change_password");
        back(20);
    }
}
