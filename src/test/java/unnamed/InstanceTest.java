/*
 * Robolectric tests of several activated instances and of the secure channel. activateTwo builds
 * the common start of SERIAL plus OTHER, the latter with PIN 5555. The tests select, rename,
 * delete and re-activate instances through the instance list (screen 29), check acceptance of the
 * terms and the deactivation prompt, and answer signed transaction messages scanned on screen 40
 * or received through an app2app link. Messages come from issuer.transaction and responses are
 * checked with issuer.verify, so each OTP is checked by the same issuer that signed its request.
 * Assertions made after relog check which state outlives it.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class InstanceTest extends AppTestSupport {
    private static final String OTHER = "1007654321";
    private static final String LINK = "unnamed://app2app_secure_channel?x-success=" + enc("otherapp://ok?otp=%_OTP_%")
        + "&x-error=" + enc("otherapp://err?a=1") + "&x-cancel=" + enc("otherapp://cancel") + "&secure_message=";

    private static String enc(String text) {
        // The Charset overload of URLEncoder.encode does form encoding, so spaces become + and
        // reserved characters become %XX.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private String message(String serial, int app) {
        // A null serial is used by the app2app tests, and such a message is still answered by
        // SERIAL. A message naming OTHER is refused when only SERIAL is active.
        return issuer.transaction(app, serial, new String[] { "a", "b", "c" });
    }

    /** Activates SERIAL, then OTHER from the instance list (cmd 25), up to the actions screen of OTHER. */
    private void activateTwo() throws Exception {
        // Both flags are set before activation so the add-instance command is available. OTHER is
        // activated offline with PIN 5555, unlike SERIAL, which uses PASSWORD.
        settings("feature.instanceList=true", "feature.multiInstance=true");
        activate(SERIAL, PASSWORD);
        tap("command_cancel");
        tap("command_add_instance");
        offlineActivation(OTHER, "5555");
        assertEquals(OTHER, text("dynamic_SerialNumber"));
    }

    @Test
    public void instanceListSelectsAnInstance() throws Exception {
        // With two instances, relog opens the list on screen 29. Entry 1 selects SERIAL, whose OTP
        // verifies, and dpplus moves on to OTHER. Once multiDevice is on and a camera is reported,
        // add_instance opens screen 36 instead of the offline activation.
        activateTwo();
        relog();
        assertEquals(29, app.getScreenId());
        assertEquals(OTHER, text("command_instance_2"));
        tap("command_instance_1");
        assertEquals(SERIAL, text("dynamic_SerialNumber"));
        tap("command_action_1");
        type("field_password", PASSWORD);
        tap("command_ok");
        assertTrue(issuer.verify(SERIAL, "-", 0, text("dynamic_ResultResponse"), null));
        tap("command_ok");
        tap("command_cancel");
        tap("command_dpplus");
        assertEquals(OTHER, text("dynamic_SerialNumber"));
        settings("feature.multiDevice=true", "feature.firstRun=false");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        relog();
        tap("command_add_instance");
        assertEquals(36, app.getScreenId());
    }

    @Test
    public void addInstanceActivatesTheShownInstanceAgain() throws Exception {
        // OTHER is re-activated with PIN 7777 while SERIAL stays selectable. The final OTP is made
        // with the new PIN, so the re-activation replaced the old one.
        activateTwo();
        relog();
        tap("command_instance_2");
        tap("command_dpplus_enable");
        tap("command_ok");
        offlineActivation(OTHER, "7777");
        relog();
        tap("command_instance_1");
        assertEquals(SERIAL, text("dynamic_SerialNumber"));
        tap("command_cancel");
        tap("command_instance_2");
        tap("command_action_1");
        type("field_password", "7777");
        tap("command_ok");
        assertTrue(issuer.verify(OTHER, "-", 0, text("dynamic_ResultResponse"), null));
    }

    @Test
    public void renameRefusesEmptyAndUsedNames() throws Exception {
        activateTwo();
        tap("command_settings");
        tap("command_rename_instance");
        assertEquals(OTHER, text("field_instance_name"));
        // A single space is refused as an empty name, and SERIAL as a name already used. After
        // each error the loop dismisses it and types over the same field.
        String[][] refused = { { " ", "InstanceNameEmpty" }, { SERIAL, "InstanceNameAlreadyUsed" } };
        for (String[] name : refused) {
            type("field_instance_name", name[0]);
            tap("command_ok");
            assertNotNull(view("error_" + name[1]));
            tap("command_ok");
        }
        // An accepted name returns to screen 2 and becomes the list entry text after relog.
        type("field_instance_name", "work");
        tap("command_ok");
        assertEquals(2, app.getScreenId());
        relog();
        assertEquals("work", text("command_instance_2"));
    }

    @Test
    public void deleteRemovesTheInstanceAfterConfirmation() throws Exception {
        // The prompt names OTHER, and cancel keeps it. After confirming, the list has no second
        // entry. Deleting the last instance lands on 20, which also holds after relog.
        activateTwo();
        tap("command_settings");
        tap("command_delete_instance");
        assertNotNull(find("Delete " + OTHER + "?"));
        tap("command_cancel");
        tap("command_delete_instance");
        tap("command_ok");
        assertEquals(2, app.getScreenId());
        relog();
        assertNull(view("command_instance_2"));
        tap("command_instance_1");
        tap("command_settings");
        tap("command_delete_instance");
        tap("command_ok");
        assertEquals(20, app.getScreenId());
        relog();
        assertEquals(20, app.getScreenId());
    }

    @Test
    public void plusInstanceActivatesTheActiveInstanceAgain() throws Exception {
        // Re-activating the only instance with PIN 5555 leaves the registry with one item. The
        // instance is replaced, not added, and its new PIN is in effect.
        settings("feature.multiInstance=true");
        activate(SERIAL, PASSWORD);
        tap("command_dpplus_enable");
        tap("command_ok");
        assertEquals(20, app.getScreenId());
        offlineActivation(SERIAL, "5555");
        assertEquals(1, Registry.getInstance().getInstances().getItems().size());
        relog();
        tap("command_action_1");
        type("field_password", "5555");
        tap("command_ok");
        assertTrue(issuer.verify(SERIAL, "-", 0, text("dynamic_ResultResponse"), null));
    }

    @Test
    public void termsMustBeAcceptedOnce() throws Exception {
        // Cancel on the terms screen 5 finishes the activity, and the controller is torn down
        // before a fresh launch. Accepting leads to 20, and relog still gives 20 rather than 5, so
        // the acceptance is kept.
        settings("eula.required=true");
        launch();
        tap("command_start");
        assertEquals(5, app.getScreenId());
        tap("command_cancel");
        assertTrue(app.isFinishing());
        controller.pause().stop().destroy();
        launch();
        tap("command_start");
        tap("command_ok");
        assertEquals(20, app.getScreenId());
        relog();
        assertEquals(20, app.getScreenId());
    }

    @Test
    public void unverifiedInstanceAsksTheDeactivationDialog() throws Exception {
        // feature.check is set only after activation. Cancel keeps the deactivation prompt on
        // screen, and only ok moves on, to screen 46.
        activate(SERIAL, PASSWORD);
        settings("feature.check=true");
        relog();
        assertNotNull(find("Deactivate the app?"));
        tap("command_cancel");
        assertNotNull(find("Deactivate the app?"));
        tap("command_ok");
        assertEquals(46, app.getScreenId());
    }

    @Test
    public void secureChannelAnswersAScannedTransaction() throws Exception {
        // A message for OTHER is refused with the licence error. The SERIAL message goes 40, 41,
        // 42, and its response verifies as application 2 over a, b, c. With tabs.default=Secure,
        // relog opens 40 directly.
        settings("feature.secureMessaging=true");
        activate(SERIAL, PASSWORD);
        tap("command_secure_channel_action");
        assertEquals(40, app.getScreenId());
        type("field_scanned_image", message(OTHER, 2));
        tap("command_ok");
        assertNotNull(view("error_TransactionMessageLicenseIncorrect"));
        tap("command_ok");
        type("field_scanned_image", message(SERIAL, 2));
        tap("command_ok");
        assertEquals(41, app.getScreenId());
        tap("command_ok");
        assertEquals(42, app.getScreenId());
        assertTrue(issuer.verify(SERIAL, "-", 2, text("dynamic_ResultResponse"), new String[] { "a", "b", "c" }));
        tap("command_ok");
        assertEquals(1, app.getScreenId());
        settings("tabs.default=Secure");
        relog();
        assertEquals(40, app.getScreenId());
    }

    @Test
    public void secureChannelAsksThePinOfTheMessagesInstance() throws Exception {
        // OTHER is the shown instance, yet a SERIAL message asks for SERIAL's PIN, PASSWORD rather
        // than 5555. The instance is therefore taken from the message.
        settings("feature.secureMessaging=true");
        activateTwo();
        tap("command_secure_channel_action");
        type("field_scanned_image", message(SERIAL, 2));
        tap("command_ok");
        type("field_password", PASSWORD);
        tap("command_ok");
        assertTrue(issuer.verify(SERIAL, "-", 2, text("dynamic_ResultResponse"), new String[] { "a", "b", "c" }));
    }

    @Test
    public void app2appLinkAnswersTheCallingApp() throws Exception {
        // The link goes straight to confirmation screen 41. After the PIN, the success callback is
        // opened with the OTP filled in. Cancelling a second link opens the cancel callback
        // unchanged.
        settings("feature.secureMessaging=true", "tabs.default=Secure");
        activate(SERIAL, PASSWORD);
        link(LINK + enc(message(null, 2)));
        assertEquals(41, app.getScreenId());
        type("field_password", PASSWORD);
        tap("command_ok");
        String url = opened();
        assertTrue(url, url.startsWith("otherapp://ok?otp="));
        assertTrue(issuer.verify(SERIAL, "-", 2, url.substring(18), new String[] { "a", "b", "c" }));
        link(LINK + enc(message(null, 2)));
        tap("command_cancel");
        assertEquals("otherapp://cancel", opened());
    }

    @Test
    public void app2appLinkChecksItsParametersAndReportsErrorCodes() throws Exception {
        settings("feature.secureMessaging=true", "tabs.default=Secure");
        activate(SERIAL, PASSWORD);
        String good = message(null, 2);
        // The first URL has an empty message, and the second swaps the success callback for an
        // https one. Both are refused in the app, and no callback is opened.
        String[] refused = { LINK, LINK.replace(enc("otherapp://ok"), enc("https://other.example/")) + enc(good) };
        for (String url : refused) {
            link(url);
            assertNotNull(view("error_AutoLaunchError"));
            assertNull(opened());
        }
        // The cancel callback is encoded twice here and still opens as the plain URL.
        link(LINK.replace(enc("otherapp://cancel"), enc(enc("otherapp://cancel"))) + enc(good));
        tap("command_cancel");
        assertEquals("otherapp://cancel", opened());
        // Error codes are appended as &ErrorCode= after the error callback's own query: junk gives
        // 5, an altered field 7, another serial 6 and an application 5 message 2. The wrong PIN
        // below gives 1, and a disabled feature gives 2.
        String[][] codes = { { "junk", "5" }, { good.replace("DTF1=a", "DTF1=x"), "7" }, { message(OTHER, 2), "6" },
            { message(null, 5), "2" } };
        for (String[] code : codes) {
            link(LINK + enc(code[0]));
            assertEquals("otherapp://err?a=1&ErrorCode=" + code[1], opened());
        }
        link(LINK + enc(good));
        type("field_password", "9999");
        tap("command_ok");
        assertEquals("otherapp://err?a=1&ErrorCode=1", opened());
        settings("feature.secureMessaging=false");
        link(LINK + enc(good));
        assertEquals("otherapp://err?a=1&ErrorCode=2", opened());
    }
}
