package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The activation methods a state offers on screen 20: offline (9, then password 32), online
 * (10, waiting on 11, then password 33) and a scanned licence (14, then password 34). Commands of
 * other screens go to handleCode.
 */
public abstract class AbstractActivationState extends BaseState {

    /**
     * Set once the instance is activated: from then on Back finishes the activation.
     */
    protected boolean completed = false;

    /**
     * Set while the online request runs; cancelling clears it and the answer is dropped.
     */
    private volatile boolean waiting = false;

    public AbstractActivationState(Navigator screen) {
        super(screen);
    }

    public void onAction(int action) {
        try {
            switch (screen.getScreenId()) {
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
            case 17:
            case 32:
            case 33:
            case 34:
                handleStandard(action);
                break;
            default:
                handleCode(action);
                break;
            }
        } catch (ErrorException error) {
            screen.show(Utils.buildErrorScreen(error, false));
        }
    }

    /**
     * Back finishes a completed activation, else it cancels the shown screen.
     */
    public void onBack() {
        if (completed) {
            try {
                finishActivation();
            } catch (ErrorException error) {
                screen.show(Utils.buildErrorScreen(error, false));
            }
        } else {
            onAction(0);
        }
    }

    protected abstract void handleCode(int action);

    private void handleStandard(int action) throws ErrorException {
        int id = screen.getScreenId();
        if (id == 17) {
            finishActivation();
        } else if (action == 0) {
            waiting = false;
            if (Utils.firstRunAvailable()) {
                screen.show(Utils.buildActivationScreen());
            } else {
                cancelSelection();
            }
        } else if (id == 9) {
            acceptCode();
        } else if (id == 10) {
            requestLicence();
        } else if (id == 14 || id == 15) {
            acceptLicence(screen.getFieldValue(12), AppContext.getInstance().getStrings(), 34);
        } else if (id != 11) {
            activate((ActivationMessage) getValues().get("ACTIVATION_KEY"), screen.getFieldValue(2), screen.getFieldValue(14));
        }
    }

    /**
     * Offline activation: the serial number suffix and the activation code of screen 9.
     */
    private void acceptCode() throws ErrorException {
        StringTable texts = AppContext.getSettings().getOfflineStrings();
        String suffix = screen.getFieldValue(9);
        if (Utils.isEmpty(suffix)) {
            throw new ErrorException("SerialNumberSuffixEmpty", texts.getError("SerialNumberSuffixEmpty").getText());
        }
        if (!Utils.isNumeric(suffix) || suffix.length() > 7) {
            throw new ErrorException("SerialNumberSuffixIncorrectLength", texts.getError("SerialNumberSuffixIncorrectLength").getText());
        }
        ActivationChecks.validateChallenge(Registry.getDeviceInfo(), screen.getFieldValue(11));
        ActivationMessage message = new ActivationMessage();
        message.serialNumber = AppContext.getSettings().get("activation.serialPrefix", "") + suffix;
        message.userId = screen.getFieldValue(4);
        message.data = ActivationHelper.readActivationCode(screen.getFieldValue(3), message.serialNumber, texts);
        if (!ActivationChecks.isActivationValid(Utils.toHex(message.data))) {
            throw new ErrorException("ActivationCodeInvalid", texts.getError("ActivationCodeInvalid").getText());
        }
        accept(message, texts, 32);
    }

    /**
     * Online activation: sends the credentials of screen 10 to the issuer's server, which answers
     * with a signed licence.
     */
    private void requestLicence() throws ErrorException {
        final StringTable texts = AppContext.getSettings().getOnlineStrings();
        final String identifier = screen.getFieldValue(7);
        final String authorization = screen.getFieldValue(6);
        final String password = screen.getFieldValue(5);
        String missing = Utils.isEmpty(identifier) ? "IdentifierEmpty"
            : Utils.isEmpty(authorization) ? "AuthorizationCodeEmpty" : Utils.isEmpty(password) ? "ActivationPasswordEmpty" : null;
        if (missing != null) {
            throw new ErrorException(missing, texts.getError(missing).getText());
        }
        Screen wait = Utils.form(11, new int[0], new int[] { 0 });
        wait.addLabel("OnlineServerActivationWaitMessage", texts.getLabel("OnlineServerActivationWaitMessage").getText());
        screen.show(wait);
        startOnlineActivation();
        waiting = true;
        new Thread() {
            public void run() {
                String licence = null;
                ErrorException failure = null;
                try {
                    licence = Utils.serverRequest("activation", "identifier=" + URLEncoder.encode(identifier, StandardCharsets.UTF_8)
                        + "&authorizationcode=" + URLEncoder.encode(authorization, StandardCharsets.UTF_8)
                        + "&activationpassword=" + URLEncoder.encode(password, StandardCharsets.UTF_8), texts);
                } catch (ErrorException error) {
                    failure = error;
                }
                if (waiting) {
                    waiting = false;
                    try {
                        if (failure != null) {
                            throw failure;
                        }
                        acceptLicence(licence, texts, 33);
                    } catch (ErrorException error) {
                        showOnline(identifier, authorization, password);
                        screen.show(Utils.buildErrorScreen(error, false));
                    }
                }
            }
        }.start();
    }

    /**
     * Online or scanned activation: a licence message signed by the issuer.
     */
    private void acceptLicence(String text, StringTable texts, int passwordScreen) throws ErrorException {
        Response response = Utils.parseResponse(text);
        if (response.getStatus() != 0) {
            String key = Utils.messageError(response.getStatus(), 0);
            throw new ErrorException(key, texts.getError(key).getText());
        }
        accept(response.getActivationMessage(), texts, passwordScreen);
    }

    /**
     * Keeps the accepted licence and asks for a password when one is required, else activates.
     */
    private void accept(ActivationMessage message, StringTable texts, int passwordScreen) throws ErrorException {
        ActivationChecks.checkSerialNotActivated(message.serialNumber, texts);
        getValues().put("ACTIVATION_KEY", message);
        if (ActivationChecks.isPasswordRequired(new DeviceInfo(message.data))) {
            screen.show(Utils.form(passwordScreen, Utils.isPasswordConfirmationRequired() ? new int[] { 2, 14 } : new int[] { 2 }, new int[] { 17, 0 }));
        } else {
            activate(message, null, null);
        }
    }

    /**
     * Activates the selected instance with the licence key of the accepted licence as its secret.
     */
    private void activate(ActivationMessage message, String pin1, String pin2) throws ErrorException {
        DeviceInfo licence = new DeviceInfo(message.data);
        ActivationHelper.activate(licence.template(), licence.getKeyBytes(), message.serialNumber, message.sequence, message.userId, pin1, pin2);
        finishActivation();
    }

    /**
     * Shows the screen of an activation method chosen on screen 20: 1 online, 2 offline, 3 scan,
     * 500 and up a help page.
     */
    void showListItem(int action) {
        if (action == 1) {
            showOnline(null, null, null);
        } else if (action == 2) {
            showOffline(null, null, null, null, null);
        } else if (action == 3) {
            screen.show(Utils.scanScreen(14));
        } else if (action >= 500 && action < 540) {
            Vector help = AppContext.getConfiguration().getLocale().getEntries();
            screen.show(Utils.entryScreen((ItemEntry) help.elementAt(action - 500), 43));
        }
    }

    private void showOffline(String serialNumber, String activationCode, String erc, String userId, String challenge) {
        Screen offline = Utils.form(9, new int[0], new int[] { 17, 0 });
        Utils.field(offline, 9, serialNumber);
        Utils.field(offline, 3, activationCode);
        Utils.field(offline, 8, erc);
        Utils.field(offline, 4, userId);
        Utils.field(offline, 11, challenge);
        screen.show(offline);
    }

    private void showOnline(String identifier, String authorizationCode, String activationPassword) {
        Screen online = Utils.form(10, new int[0], new int[] { 17, 0 });
        Utils.field(online, 7, identifier);
        Utils.field(online, 6, authorizationCode);
        Utils.field(online, 5, activationPassword);
        screen.show(online);
    }

    /**
     * Adds a new instance to the registry and selects it; cancelling removes it again.
     */
    final void createPending() {
        Instance instance = new Instance();
        FlowManager.getInstance().setSelected(instance);
        Registry.getInstance().getInstances().getItems().addElement(instance);
        Registry.getInstance().save();
    }

    /**
     * Offline activation link: shows screen 9 with the link's values.
     */
    public void setOfflineData(String serialNumber, String activationCode, String erc, String userId, String challenge) {
        createPending();
        showOffline(serialNumber, activationCode, erc, userId, challenge);
    }

    /**
     * Online activation link: shows screen 10 with the link's values.
     */
    public void setOnlineData(String identifier, String authorizationCode, String activationPassword) {
        createPending();
        showOnline(identifier, authorizationCode, activationPassword);
    }

    /**
     * Cancels the activation: the selected instance is dropped unless it is activated, and the
     * flow goes on with the instances left.
     */
    void cancelSelection() {
        FlowManager flow = FlowManager.getInstance();
        if (!Registry.getDeviceInfo().isActivated()) {
            Registry.getInstance().getInstances().remove(flow.getSelected());
            Registry.getInstance().save();
            flow.setSelected(null);
        }
        exitToScreen();
        if (Utils.getInstanceCount() == 0) {
            screen.navigateTo(0);
        } else if (flow.getSelected() == null) {
            flow.showInstallation();
        } else {
            flow.continueFlow(false);
        }
    }

    /**
     * Marks the selected instance activated and saved. When the activation answers with an OTP
     * (getActivationArgs), it is shown first; then the flow goes on.
     */
    void finishActivation() throws ErrorException {
        String[] args = getValues().containsKey("INSTANCE_ACTIVATION_MESSAGE_KEY") ? getActivationArgs() : null;
        getValues().remove("INSTANCE_ACTIVATION_MESSAGE_KEY");
        Instance selected = FlowManager.getInstance().getSelected();
        selected.setPending(false);
        selected.setActivated(true);
        selected.setNew(false);
        Registry.getInstance().save();
        showNextScreen();
        completed = true;
        if (args != null) {
            Screen result = Utils.screen(17);
            Utils.line(result, "ResultResponse", args[0]);
            Utils.line(result, "ResultHostCode", args[1]);
            Utils.command(result, 17);
            screen.show(result);
        } else {
            exitToScreen();
            FlowManager.getInstance().retryAction();
        }
    }

    /**
     * @return the OTP and challenge that answer the activation, or null
     */
    protected String[] getActivationArgs() throws ErrorException {
        return null;
    }

    /**
     * Runs when the online request starts.
     */
    protected void startOnlineActivation() {
    }

    /**
     * Runs once the instance is activated.
     */
    public void showNextScreen() {
    }

    /**
     * @param skipReplace whether Back keeps the instance being activated
     */
    public void setSkipReplace(boolean skipReplace) {
    }
}
