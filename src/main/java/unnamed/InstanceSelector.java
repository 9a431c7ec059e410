/*
 * Runs the secure channel flow as a state driven by screen actions. execute shows the scan screen;
 * onAction reads the scanned message, computes the OTP, or cancels, depending on the current
 * screen id. read picks the instance, checks the crypto application and keeps its number and the
 * data field values for the OTP step on screen 41. setMessage enters the same path for an app2app
 * link, and from then on results, cancels and errors go to ActivationLinkHandler rather than onto
 * screens.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Secure channel: a transaction message signed by the issuer (scanned on screen 40, or given by
 * an app2app link) selects the instance with its serial number; after the password (screen 41)
 * the response is shown (screen 42) or sent back to the calling app. A scanned licence starts a
 * multi-device activation.
 */
public final class InstanceSelector extends BaseState {
    /**
     * Never reset once setMessage sets it, so the flag holds for the rest of this object's life.
     */
    private boolean linked = false;
    /**
     * Set by read and used on screen 41, so read must run before the password step.
     */
    private int application;
    private String[] dtfs;

    public InstanceSelector(Navigator screen) {
        super(screen);
    }

    protected void execute() {
        screen.show(Utils.buildSecureChannelScreen());
    }

    /**
     * Answers the URL-encoded message of an app2app link: the response, a cancel or an error goes
     * back to the calling app.
     */
    public void setMessage(String message) {
        linked = true;
        try {
            read(Utils.urlDecode(message));
        } catch (ErrorException error) {
            fail(error);
        }
    }

    private void read(String message) throws ErrorException {
        StringResources texts = AppContext.getInstance().getStrings();
        // A "T=1&" prefix marks a licence; it is only accepted from a scan, never from a link.
        if (!linked && message.startsWith("T=1&")) {
            Response licence = Utils.parseResponse(message);
            // A non-zero status becomes an error whose text key comes from Utils.messageError.
            if (licence.getStatus() != 0) {
                String key = Utils.messageError(licence.getStatus(), 0);
                throw new ErrorException(key, texts.getError(key).getText());
            }
            FlowManager.getInstance().activate(licence.getActivationMessage(), screen);
            return;
        }
        Hashtable fields = Utils.parseTransaction(message, texts);
        String serial = (String) fields.get("SN");
        FlowManager flow = FlowManager.getInstance();
        Vector instances = Registry.getInstance().getInstances().getItems();
        // Without SN, the already selected instance is kept; if there is none, the loop takes the
        // first instance, since a null serial matches any. With SN, instances without device info
        // are skipped.
        Instance selected = serial == null ? flow.getSelected() : null;
        for (int i = 0; selected == null && i < instances.size(); i++) {
            DeviceInfo device = Registry.getDeviceInfo((Instance) instances.elementAt(i));
            if (serial == null || (device != null && serial.equals(device.getSerialNumber()))) {
                selected = (Instance) instances.elementAt(i);
            }
        }
        if (selected == null) {
            throw Utils.transactionError(4, texts);
        }
        // Compared by reference, so the PIN is kept only when the same instance answers again.
        if (selected != flow.getSelected()) {
            // Another instance's held PIN does not answer for this one.
            PasswordHolder.clear();
        }
        flow.setSelected(selected);
        // A missing or non-numeric APP gives -1, which getConfiguration rejects, leading to error
        // 3. Example: APP="1" on a device with 2 applications gives the configuration of
        // application 1.
        application = Utils.isNumeric((String) fields.get("APP")) ? Integer.parseInt((String) fields.get("APP")) : -1;
        Configuration configuration = Registry.getDeviceInfo().getConfiguration(application);
        if (configuration == null) {
            throw Utils.transactionError(3, texts);
        }
        // One slot per configured field; a DTFn absent from the message stays null and is labelled
        // as "null".
        dtfs = new String[configuration.getFieldCount()];
        Screen input = Utils.inputScreen(41, null);
        for (int i = 0; i < dtfs.length; i++) {
            dtfs[i] = (String) fields.get("DTF" + (i + 1));
            // The first field's label key is "field.100", the second "field.101", and so on.
            input.addLabel(null, Utils.text("field." + (100 + i)) + ": " + dtfs[i]);
        }
        screen.show(input);
    }

    public void onAction(int action) {
        try {
            int id = screen.getScreenId();
            // Action 0 on screen 40 or 41 falls through to the cancel branches below. Field 12
            // holds the scanned message and field 2 the password.
            if (id == 40 && action != 0) {
                read(screen.getFieldValue(12));
            } else if (id == 41 && action != 0) {
                String otp = Utils.otpFor(screen.getFieldValue(2), application, dtfs, AppContext.getInstance().getStrings());
                if (linked) {
                    exitToScreen();
                    ActivationLinkHandler.getInstance().sendWithOtp(otp);
                } else {
                    Screen result = Utils.screen(42);
                    Utils.line(result, "ResultResponse", otp);
                    Utils.command(result, 17);
                    screen.show(result);
                }
            } else if (linked) {
                exitToScreen();
                ActivationLinkHandler.getInstance().navigateToCancel();
            } else {
                exitToScreen();
                FlowManager.getInstance().continueFlow(false);
            }
        } catch (ErrorException error) {
            fail(error);
        }
    }

    /**
     * Errors from read and from the OTP step both arrive here.
     */
    private void fail(ErrorException error) {
        if (linked) {
            exitToScreen();
            ActivationLinkHandler.getInstance().reportError(error);
        } else {
            screen.show(Utils.buildErrorScreen(error, false));
        }
    }
}
