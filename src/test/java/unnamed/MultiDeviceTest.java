/*
 * Robolectric tests of multi-device activation. A licence scanned on screen 36 leads to 37, which
 * shows a device code, and ok leads to 38. There an instance message built from that code is
 * scanned, and 39 then asks for a new password before the registration OTP and the actions screen
 * 1. The helpers to and finish step through these screens so a test can stop at any of 36 to 39,
 * and issuerFor makes licences under another template. Tests cover the error for each altered
 * message, replacing a serial already in use, cancel and back, and what the registry holds
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MultiDeviceTest extends AppTestSupport {
    private static final String OTHER = "1007654321";

    private void launchMultiDevice(String... lines) throws IOException {
        // The caller's lines are applied after the multi-device flag. The camera feature is set
        // before launch so the start check passes.
        settings("feature.multiDevice=true");
        settings(lines);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        launch();
    }

    private void scan(String message) {
        type("field_scanned_image", message);
        tap("command_ok");
    }

    /** From screen 20 up to screen id (36 to 39); returns the device code. */
    private String to(int id) {
        // Each stage runs only when the target lies past it, so to(36) only taps and returns null.
        // The code read on 37 is the one the instance message for 39 is built from.
        tap("command_multi_device_activation");
        String code = null;
        if (id > 36) {
            scan(issuer.licence(SERIAL));
            code = text("dynamic_DeviceCode");
        }
        if (id > 37) {
            tap("command_ok");
        }
        if (id > 38) {
            scan(issuer.instance(SERIAL, code, 0, null));
        }
        assertEquals(id, app.getScreenId());
        return code;
    }

    /** From screen 37 to the actions screen, checking the registration OTP on the way. */
    private void finish(String serial, String code) {
        tap("command_ok");
        // The instance message uses sequence 2 and an identifier, and it is followed by the new
        // password and its confirmation. The registration OTP verifies with application 0 over
        // REGISTRATION against the serial and this device code.
        scan(issuer.instance(serial, code, 2, "bob"));
        type("field_password", PASSWORD);
        type("field_confirmation_password", PASSWORD);
        tap("command_ok");
        assertTrue(issuer.verify(serial, code, 0, text("dynamic_ResultResponse"), new String[] { "REGISTRATION" }));
        tap("command_ok");
        assertEquals(1, app.getScreenId());
    }

    /** These errors have only a text (Utils.buildErrorMessage). */
    protected void error(String key) {
        // The key is the assertion message, so a failure names the missing error. The view is
        // found by its text from the string table rather than by an error_ id.
        assertNotNull(key, find(AppContext.getInstance().getStrings().getError(key).getText()));
        tap("command_ok");
    }

    /** An issuer whose licences carry another device template. */
    private Issuer issuerFor(String template) throws IOException {
        // The temp file holds only the activation.sv line, and the stub issuer properties are
        // passed next to it. Licences from this issuer therefore differ from the default one in
        // their template.
        File file = File.createTempFile("issuer", ".properties");
        Files.write(file.toPath(), ("activation.sv=" + template + "\n").getBytes());
        return new Issuer(file.getPath(), "stubs/issuer.properties");
    }

    private Vector items() {
        // Raw Vector, and callers cast its elements to Instance where needed.
        return Registry.getInstance().getInstances().getItems();
    }

    private void back() {
        app.onBackPressed();
        idle();
    }

    @Test
    public void licenceThenInstanceMessageActivates() throws Exception {
        launchMultiDevice();
        tap("command_start");
        String code = to(37);
        finish(SERIAL, code);
        tap("command_action_1");
        assertTrue(issuer.verify(SERIAL, code, 0, text("dynamic_ResultResponse"), new String[0]));
        // The identifier from the instance message becomes the selected instance's identifier. The
        // saved device info, read after Registry.reset, is activated with sequence number 2.
        assertEquals("bob", FlowManager.getInstance().getSelected().getIdentifier());
        Registry.getInstance().reset();
        DeviceInfo saved = Registry.getDeviceInfo((Instance) items().firstElement());
        assertTrue(saved.isActivated());
        assertEquals(2, saved.getSequenceNumber());
    }

    @Test
    public void messageChecks() throws Exception {
        launchMultiDevice();
        tap("command_start");
        tap("command_multi_device_activation");
        // A bare fragment fails as an invalid image, and swapping the serial breaks the signature.
        // A licence made under another template is refused as the wrong group.
        scan("T=1&SN=" + SERIAL);
        error("MultiDeviceLicenseActivationMessageImageNotValid");
        String licence = issuer.licence(SERIAL);
        scan(licence.replace(SERIAL, OTHER));
        error("MultiDeviceLicenseActivationMessageSignatureNotValid");
        scan(issuerFor("01010103000000000000000000000000000000000000002B").licence(SERIAL));
        error("MultiDeviceLicenseActivationMessageGroupIncorrect");
        scan(licence);
        String code = text("dynamic_DeviceCode");
        tap("command_ok");
        scan(licence);
        error("MultiDeviceInstanceActivationMessageImageNotValid");
        String instance = issuer.instance(SERIAL, code, 0, null);
        // Raising SEQ after signing breaks the signature.
        scan(instance.replace("SEQ=0", "SEQ=1"));
        error("MultiDeviceInstanceActivationMessageSignatureNotValid");
        // The nonce is the first eight digits of the device code plus one, wrapped to eight
        // digits. For example, 12345678 gives 12345679 and 99999999 gives 0. A code derived from
        // it is validly signed but for another device id, and under OTHER's licence key it fails
        // as the wrong licence.
        int nonce = (Integer.parseInt(code.substring(0, 8)) + 1) % 100000000;
        scan(issuer.instance(SERIAL, Utils.deviceCode(issuer.licenceKey(SERIAL), nonce), 0, null));
        error("MultiDeviceInstanceActivationMessageDeviceIdIncorrect");
        scan(issuer.instance(OTHER, Utils.deviceCode(issuer.licenceKey(OTHER), nonce), 0, null));
        error("MultiDeviceInstanceActivationMessageLicenseIncorrect");
        // The unaltered instance message still works after all the refusals and reaches 39.
        scan(instance);
        assertEquals(39, app.getScreenId());
    }

    @Test
    public void templateWithoutPasswordSkipsThePasswordScreen() throws Exception {
        String template = "01000103000000000000000000000000000000000000002A";
        // Under this template, the instance scan goes straight to the result screen 17 and skips
        // the password screen 39. The registration OTP shows there, and the device is stored as
        // activated.
        launchMultiDevice("activation.sv=" + template, "feature.storeActivation=true");
        tap("command_start");
        tap("command_multi_device_activation");
        scan(issuerFor(template).licence(SERIAL));
        String code = text("dynamic_DeviceCode");
        tap("command_ok");
        scan(issuer.instance(SERIAL, code, 0, null));
        assertEquals(17, app.getScreenId());
        assertTrue(issuer.verify(SERIAL, code, 0, text("dynamic_ResultResponse"), new String[] { "REGISTRATION" }));
        tap("command_ok");
        assertEquals(1, app.getScreenId());
        assertTrue(Registry.getDeviceInfo().isActivated());
    }

    @Test
    public void serialInUseAsksToReplace() throws Exception {
        launchMultiDevice("feature.secureMessaging=true");
        tap("command_start");
        finish(SERIAL, to(37));
        tap("command_secure_channel_action");
        // Scanning SERIAL's own licence from the secure channel starts a pending instance. Cancel
        // returns to 20 without adding it to the registry.
        scan(issuer.licence(SERIAL));
        Instance pending = FlowManager.getInstance().getSelected();
        tap("command_cancel");
        assertEquals(20, app.getScreenId());
        assertFalse(items().contains(pending));
        tap("command_multi_device_activation");
        // With multiInstance off, another serial is refused. SERIAL's licence asks for
        // confirmation and then replaces the instance, so the count stays 1.
        scan(issuer.licence(OTHER));
        assertNotNull(view("error_MultiInstanceNotPermitted"));
        tap("command_ok");
        scan(issuer.licence(SERIAL));
        tap("command_ok");
        finish(SERIAL, text("dynamic_DeviceCode"));
        assertEquals(1, items().size());
        // With replace off, the same licence is refused. Back returns to 40 with the flow in
        // InstanceSelector and the registry unchanged.
        settings("feature.replace=false");
        controller.pause();
        controller.resume();
        tap("command_start");
        tap("command_secure_channel_action");
        scan(issuer.licence(SERIAL));
        assertNotNull(view("error_ReplaceInstanceNotPermitted"));
        tap("command_ok");
        back();
        assertEquals(40, app.getScreenId());
        assertTrue(FlowManager.getInstance().getState() instanceof InstanceSelector);
        assertEquals(1, items().size());
    }

    @Test
    public void cancelAndBackStartOver() throws Exception {
        launchMultiDevice();
        tap("command_start");
        // Cancel from each of 36 to 39 returns to 20 with one registry item. Back does the same
        // from 38 and 39 but stays on 36. Two cancels from 36 reach screen 0 and empty the
        // registry.
        for (int id = 36; id <= 39; id++) {
            to(id);
            tap("command_cancel");
            assertEquals(20, app.getScreenId());
            assertEquals(1, items().size());
        }
        for (int id = 38; id <= 39; id++) {
            to(id);
            back();
            assertEquals(20, app.getScreenId());
            assertEquals(1, items().size());
        }
        to(36);
        back();
        assertEquals(36, app.getScreenId());
        tap("command_cancel");
        tap("command_cancel");
        assertEquals(0, app.getScreenId());
        assertTrue(items().isEmpty());
    }

    @Test
    public void activateRunsThePathFromAParsedMessage() throws Exception {
        launchMultiDevice();
        // Calling FlowManager.activate with the parsed activation message reaches 37 just as a
        // scan does, and activation completes from there.
        FlowManager.getInstance().activate(Utils.parseResponse(issuer.licence(SERIAL)).getActivationMessage(), app);
        idle();
        assertEquals(37, app.getScreenId());
        finish(SERIAL, text("dynamic_DeviceCode"));
    }
}
