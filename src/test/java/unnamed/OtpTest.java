/*
 * Robolectric tests of the OTP actions after SERIAL is activated. The response-only, challenge and
 * signature actions are checked as applications 0, 1 and 2, alongside scanned transactions,
 * transaction signing and token derivation. Other tests cover the screen timeouts, the held PIN,
 * suspended input and sending a response through a link. Each response is read from
 * dynamic_ResultResponse and checked by valid(), which asks the issuer to verify it for SERIAL
 * with device code "-" and the given data fields. data() types into numbered fields and submits,
 * and bad input is then checked by its error text.
 */
package unnamed;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;

public class OtpTest extends AppTestSupport {

    private String otp() {
        return text("dynamic_ResultResponse");
    }

    private void valid(int app, String otp, String... dtfs) {
        // No values passes null rather than an empty array. The OTP is the assertion message, so a
        // failure shows it.
        assertTrue(otp, issuer.verify(SERIAL, "-", app, otp, dtfs.length == 0 ? null : dtfs));
    }

    private void data(String... values) {
        // Field numbers start at 1, so values[0] goes to field_data_field_1.
        for (int i = 0; i < values.length; i++) {
            type("field_data_field_" + (i + 1), values[i]);
        }
        tap("command_ok");
    }

    @Test
    public void responseOnlyAsksThePinThenShowsTheResponse() throws Exception {
        activate(SERIAL, PASSWORD);
        relog();
        tap("command_action_1");
        // The flow runs from the actions through the password screen 6 to the result 17. Action 5
        // then opens the bank URL.
        assertEquals(6, app.getScreenId());
        type("field_password", PASSWORD);
        tap("command_ok");
        assertEquals(17, app.getScreenId());
        valid(0, otp());
        tap("command_ok");
        tap("command_action_5");
        assertEquals("https://bank.example/", opened());
    }

    @Test
    public void resultScreenRunsOutWithTheOtpsTimeOnlyWhileShown() throws Exception {
        activate(SERIAL, PASSWORD);
        tap("command_action_1");
        // The remaining lifetime of the shown OTP, in seconds. Idling one second less keeps 17,
        // and two more seconds return to 1.
        long left = FlowManager.getInstance().getRemainingTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left - 1));
        assertEquals(17, app.getScreenId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, app.getScreenId());
        tap("command_action_1");
        tap("command_ok");
        tap("command_action_2");
        type("field_data_field_1", "1234");
        // An input screen left for 31 seconds ends on the password screen 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(6, app.getScreenId());
    }

    @Test
    public void tokenMessageNamesTheUser() throws Exception {
        // %_UserIdentifier_% in the web text is replaced by the selected instance's identifier.
        settings("tab.Web.url=", "tab.Web.text=Hello %_UserIdentifier_%");
        activate(SERIAL, PASSWORD);
        FlowManager.getInstance().getSelected().setIdentifier("bob");
        tap("command_action_5");
        assertNotNull(find("Hello bob"));
    }

    @Test
    public void challengeAndSignatureAreComputedOverTheTypedData() throws Exception {
        activate(SERIAL, PASSWORD);
        tap("command_action_2");
        // Two digits are too short, nine too long and * is invalid. After each error the same
        // field is typed again.
        data("12");
        error("DataField1TooShort");
        data("123456789");
        error("ChallengeTooLong");
        data("12*4");
        error("DataFieldsCharactersInvalid");
        data("1234");
        valid(1, otp(), "1234");
        tap("command_ok");
        tap("command_action_3");
        data("a", "b", "c");
        // The signature is the last space-separated word of the line that starts with its data.
        String text = ((TextView) find("Signature of a / b / c: ")).getText().toString();
        valid(2, text.substring(text.lastIndexOf(' ') + 1), "a", "b", "c");
    }

    @Test
    public void scannedRequestFillsTheDataFromASignedMessage() throws Exception {
        activate(SERIAL, PASSWORD);
        tap("command_action_4");
        assertEquals(16, app.getScreenId());
        String message = issuer.transaction(2, SERIAL, new String[] { "a", "b", "c" });
        // Changing a field after signing breaks the signature, and the unaltered message is
        // accepted on screen 16.
        type("field_scanned_image", message.replace("DTF1=a", "DTF1=x"));
        tap("command_ok");
        error("TransactionMessageSignatureNotValid");
        type("field_scanned_image", message);
        tap("command_ok");
        valid(2, otp(), "a", "b", "c");
    }

    @Test
    public void scannedDataMustFitTheFieldTypesAndLengths() throws Exception {
        settings("tab.Scan.field.2.type=0");
        activate(SERIAL, PASSWORD);
        tap("command_action_4");
        // With field 2 set to type 0, each list is refused: four fields, one field, all three, a
        // 17-character second field and an empty first one. Two fields are accepted, and the third
        // is then typed by hand.
        String[][] bad = { { "a", "b", "c", "d" }, { "a" }, { "a", "b", "c" }, { "a", "01234567890123456" }, { "", "b" } };
        for (String[] dtfs : bad) {
            type("field_scanned_image", issuer.transaction(2, null, dtfs));
            tap("command_ok");
            error("ImageInvalid");
        }
        type("field_scanned_image", issuer.transaction(2, null, new String[] { "a", "b" }));
        tap("command_ok");
        type("field_data_field_3", "c");
        tap("command_ok");
        valid(2, otp(), "a", "b", "c");
    }

    @Test
    public void storedResponseIsSentThroughTheTokenLink() throws Exception {
        activate(SERIAL, PASSWORD);
        tap("command_action_1");
        String otp = otp();
        // The response shown last is sent as the otp parameter of the login URL.
        tap("command_online");
        assertEquals("https://bank.example/login?otp=" + otp, opened());
    }

    @Test
    public void internalValidationChecksTheLinkBeforeOpeningIt() throws Exception {
        settings("tab.Login.validation=true");
        activate(SERIAL, PASSWORD);
        tap("command_action_1");
        String otp = otp();
        tap("command_online");
        String[] url = new String[1];
        // The URL opens asynchronously here, so the lambda stores it in the array while polling.
        waitFor(() -> (url[0] = opened()) != null);
        assertEquals("https://bank.example/login?otp=" + otp, url[0]);
        assertEquals(1, app.getScreenId());
        // A login URL off the bank host fails internal validation, and nothing is opened.
        settings("tab.Login.url=http://elsewhere/%_OTP_%");
        relog();
        tap("command_action_1");
        type("field_password", PASSWORD);
        tap("command_ok");
        tap("command_online");
        waitFor(() -> view("error_InternalValidationError") != null);
        assertNull(opened());
    }

    @Test
    public void pinIsHeldUntilItsTimeout() throws Exception {
        settings("password.timeout=3");
        activate(SERIAL, PASSWORD);
        long start = System.currentTimeMillis();
        relog();
        // The waiting happens before the PIN is typed and does not count, because the later
        // assertion requires expiry at least 3000 ms after the correct PIN. The second action
        // below runs without a PIN while the PIN is held.
        waitFor(() -> System.currentTimeMillis() > start + 2000);
        tap("command_action_1");
        type("field_password", "9999");
        tap("command_ok");
        error("PasswordWrong");
        type("field_password", PASSWORD);
        long typed = System.currentTimeMillis();
        tap("command_ok");
        valid(0, otp());
        tap("command_ok");
        tap("command_action_1");
        valid(0, otp());
        tap("command_ok");
        waitFor(() -> !PasswordHolder.hasPassword());
        assertTrue(System.currentTimeMillis() >= typed + 3000);
        tap("command_action_1");
        assertNotNull(view("field_password"));
    }

    @Test
    public void suspendedInputIsResumedAtTheNextStart() throws Exception {
        activate(SERIAL, PASSWORD);
        relog();
        tap("command_action_2");
        type("field_data_field_1", "5678");
        // An unfinished challenge input is kept across relog. The PIN screen 6 is shown with field
        // 1 still filled, and the response then covers that value.
        relog();
        assertEquals(6, app.getScreenId());
        assertEquals("5678", text("field_data_field_1"));
        type("field_password", PASSWORD);
        tap("command_ok");
        valid(1, otp(), "5678");
    }

    @Test
    public void transactionSigningAsksThePolicyOncePerSession() throws Exception {
        activate(SERIAL, PASSWORD);
        // After later, signing opens input screen 7, where two fields are refused and three lead
        // to result 19. The next signing in the session skips the question. After relog, always
        // leads to 7 and keeps doing so.
        tap("command_tds");
        tap("command_later");
        assertEquals(7, app.getScreenId());
        data("1", "2");
        error("TDSInvalidDataFields");
        data("1", "2", "3");
        assertEquals(19, app.getScreenId());
        valid(2, otp(), "1", "2", "3");
        tap("command_ok");
        tap("command_tds");
        assertNull(view("command_later"));
        assertEquals(7, app.getScreenId());
        tap("command_cancel");
        relog();
        tap("command_tds");
        tap("command_always");
        assertEquals(7, app.getScreenId());
        relog();
        assertEquals(7, app.getScreenId());
    }

    @Test
    public void defaultSigningTabStartsOnItsOwnThread() throws Exception {
        settings("tabs.default=Tds");
        activate(SERIAL, PASSWORD);
        relog();
        // The default tab is reached after relog only asynchronously, so the test polls for screen
        // 7.
        waitFor(() -> app.getScreenId() == 7);
        type("field_password", PASSWORD);
        data("1", "2", "3");
        valid(2, otp(), "1", "2", "3");
    }

    @Test
    public void tokenDerivationDerivesAgainOn24() throws Exception {
        activate(SERIAL, PASSWORD);
        tap("command_settings");
        tap("command_token_derivation");
        // The first derivation goes 18 to 23, and the next one opens 24. Both responses verify as
        // application 1 over the typed value. derivation.app=7 is refused as unsupported.
        assertEquals(18, app.getScreenId());
        data("4444");
        assertEquals(23, app.getScreenId());
        valid(1, otp(), "4444");
        tap("command_token_derivation");
        assertEquals(24, app.getScreenId());
        data("5555");
        valid(1, otp(), "5555");
        settings("derivation.app=7");
        relog();
        tap("command_settings");
        tap("command_token_derivation");
        error("TokenDerivationNotSupported");
    }

    @Test
    public void helpPageOfAnActionReturnsToTheActions() throws Exception {
        activate(SERIAL, PASSWORD);
        tap("command_action_offline_help_1");
        assertEquals(44, app.getScreenId());
        assertEquals("Login gives a one-time password to log in to the bank.", text("dynamic_FreeText"));
        tap("command_ok");
        assertEquals(1, app.getScreenId());
    }

    @Test
    public void otpDependsOnTheDataAndTheTimeStep() throws Exception {
        activate(SERIAL, PASSWORD);
        // All three OTPs must share one 30-second step, so this waits for the first 25 seconds of
        // a step. Equal data then gives equal OTPs, and one changed digit gives a different one.
        waitFor(() -> System.currentTimeMillis() / 1000 % 30 < 25);
        String[] otps = new String[3];
        String[] values = { "1234", "1234", "1235" };
        for (int i = 0; i < 3; i++) {
            tap("command_action_2");
            data(values[i]);
            otps[i] = otp();
            tap("command_ok");
        }
        assertEquals(otps[0], otps[1]);
        assertNotEquals(otps[0], otps[2]);
        valid(1, otps[2], "1235");
        tap("command_settings");
        tap("command_sync_time_manual");
        // The manual time is set 300000 ms, that is 10 steps of 30 s, ahead. The new OTP no longer
        // verifies at the current time.
        type("field_date", String.valueOf(System.currentTimeMillis() + 300000));
        tap("command_ok");
        tap("command_cancel");
        tap("command_action_2");
        data("1234");
        String shifted = otp();
        assertFalse(issuer.verify(SERIAL, "-", 1, shifted, new String[] { "1234" }));
        // This is the step of the shifted clock, for example now = 1000 s gives (1000 + 300) / 30
        // = 43. One step either side is accepted to allow for the gap between the app's clock and
        // this reading.
        long step = (System.currentTimeMillis() / 1000 + 300) / 30;
        boolean match = false;
        for (long s = step - 1; s <= step + 1; s++) {
            match |= shifted.equals(issuer.otp(SERIAL, "-", 1, s, new String[] { "1234" }));
        }
        assertTrue(match);
    }
}
