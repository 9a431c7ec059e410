/*
 * Handles incoming links: handleLink splits a link into an action and parameters with lowercased
 * keys, then routes it to offline activation, online activation, an app-to-app secure channel
 * callback, or launching a token named by the action. A single lazily created instance keeps the
 * success, error and cancel URLs and the message from a secure channel callback.
 * parseCallbackParams must fill these before startSecureMessage, sendWithOtp, navigateToCancel or
 * reportError use them. Errors become either an ErrorCode parameter sent to the error URL, for
 * secure channel links, or an ErrorDialog on the display, and navigation goes through
 * FlowManager.begin with a MessageTemplate.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class ActivationLinkHandler {

    /**
     * Created on the first getInstance call; its fields carry callback state from one handleLink
     * call to the later OTP, cancel and error calls.
     */
    private static ActivationLinkHandler instance;
    
    /**
     * Set by parseCallbackParams after URL decoding and the allowed-prefix check; null until then.
     */
    private String successUrl;
    private String errorUrl;
    private String cancelUrl;
    /**
     * The secure_message value from the callback, passed to the instance selector without URL
     * decoding.
     */
    private String secureMessage;
    
    public static void handleLink(String url) {
        // Device verification runs first, but its failure is held back so that a secure channel
        // link still gets its callback URLs parsed, and the error can then go to the caller's
        // error URL instead of a dialog.
        ErrorException deviceVerificationError = null;

        try {
            FlowManager.getInstance().verifyDevice(true);
        } catch (ErrorException e) {
            // Kept and thrown once the link has been parsed
            deviceVerificationError = e;
        }

        ErrorException error = null;
        String action = null;
        Hashtable params = null;
        boolean secureChannelLink = false;

        try {
            // Strip the scheme
            String link = url.substring(url.indexOf("://") + 3);
            // The text after the scheme's :// is split on ?, giving the action and a query. A link
            // part onlineactivation?Identifier=ab&x gives action onlineactivation and the single
            // parameter identifier=ab: keys are lowercased, values are kept as given, and pieces
            // that do not split into exactly two parts are dropped.
            String[] parts = Utils.split(link, "?");

            // Extract "action" and its (lowercased-key) params.
            if (parts.length > 1) {
                action = parts[0];
                String paramStr = parts[1];
                params = new Hashtable();
                String[] paramArray = Utils.split(paramStr, "&");
                for (int i = 0; i < paramArray.length; i++) {
                    String[] keyValue = Utils.split(paramArray[i], "=");
                    if (keyValue.length == 2) {
                        params.put(keyValue[0].toLowerCase(), keyValue[1]);
                    }
                }
            } else if (parts.length == 1) {
                // No params, just the action.
                action = parts[0];
            }

            // The action is lowercased only for matching; launchAutoActivation still receives the
            // original text and compares names ignoring case itself.
            String actionLower = action.toLowerCase();

            if ("app2app_secure_channel".equals(actionLower)) {
                // Secure channel callback from another app.
                getInstance().parseCallbackParams(params);
                // Set only after parseCallbackParams succeeds, so a failure there shows a dialog,
                // while later errors are sent to the now-known error URL.
                secureChannelLink = true;
            }

            // The deferred verification error is raised only now, after any callback parameters
            // have been stored.
            if (deviceVerificationError != null) {
                throw deviceVerificationError;
            }

            // Activation links are rejected while secure messaging is enabled.
            boolean modeOfflineActivation = "offlineactivation".equals(actionLower);
            boolean modeOnlineActivation = "onlineactivation".equals(actionLower);
            if ((modeOfflineActivation || modeOnlineActivation) && Utils.isSecureMessagingEnabled()) {
                throw new ErrorException(
                    "AutoLaunchError",
                    AppContext.getSettings().getGeneral()
                        .getMessage("AutoLaunchError").getText());
            }

            // If the application is locked, stop here.
            if (AppContext.getSettings().getSecurity().isLockEnabled()
                && !Registry.getInstance().getInstances().isUnlocked()) {
                // The lock check comes before the empty-action check; both hand action 18 to
                // FlowManager and end handling without an error.
                FlowManager.getInstance().handleAction(18);
                return;
            }

            if (Utils.isEmpty(action)) {
                FlowManager.getInstance().handleAction(18);
                return;
            }

            if (modeOfflineActivation) {
                AppSettings settings
                    = AppContext.getSettings();

                String autoLaunchErrorMessage
                    = settings
                        .getGeneral()
                            .getMessage("AutoLaunchError").getText();

                String alreadyActivatedMessage
                    = settings
                        .getActivation().getOfflineStrings()
                            .getMessage("SerialNumberAlreadyActivated").getText();

                // Offline links fail when offline activation is off, or when an activation already
                // exists and only one instance is allowed.
                if (!Utils.isOfflineActivationEnabled()) {
                    throw new ErrorException("AutoLaunchError", autoLaunchErrorMessage);
                } else if ((Utils.hasActivation()) && (!Utils.isMultiInstance())) {
                    throw new ErrorException("SerialNumberAlreadyActivated",
                        alreadyActivatedMessage);
                }

                // A link with no query still opens the activation screen, with every offline field
                // null.
                if (params == null) {
                    FlowManager.getInstance().setState(new ActivationState(FlowManager.getInstance().getDisplay()));
                    ((ActivationState)FlowManager.getInstance().getState()).setOfflineData(null, null, null, null, null);
                    return;
                }

                String serialNumber = (String) params.get("serialnumber");
                String activationCode = (String) params.get("activationcode");
                String erc = (String) params.get("erc");
                String userId = (String) params.get("userid");
                String challenge = (String) params.get("challenge");
                // The ERC is uppercased before its character and length checks below.
                if (!Utils.isEmpty(erc)) {
                    erc = erc.toUpperCase();
                }

                DeviceInfo deviceInfo = Registry.getDeviceInfo();

                // Verify all the incoming params
                boolean serialFail = ((!Utils.isEmpty(serialNumber)) &&
                    ((!Utils.isNumeric(serialNumber)) || (serialNumber.length() > 7)));
                // A serial number is rejected unless it is numeric and at most 7 characters; an
                // absent one passes.
                if (serialFail) {
                    throw new ErrorException("AutoLaunchError", autoLaunchErrorMessage);
                }
                // Codes must be alphanumeric or numeric according to the device's code type and no
                // longer than Utils.getMaxActivationCodeLength. The ERC follows the same type rule
                // with a limit of 91 and the user id has a limit of 40. Every failure gives the
                // same AutoLaunchError.
                boolean activationCodeFail = ((!Utils.isEmpty(activationCode)) &&
                    (((deviceInfo.usesAlphanumericCodes()) && (!Utils.isAlphanumeric(activationCode)))
                    || ((!deviceInfo.usesAlphanumericCodes()) && (!Utils.isNumeric(activationCode)))
                    || (activationCode.length() > (Utils.getMaxActivationCodeLength()))));
                if (activationCodeFail) {
                    throw new ErrorException("AutoLaunchError", autoLaunchErrorMessage);
                }
                boolean ercFail = ((!Utils.isEmpty(erc)) &&
                    (((deviceInfo.usesAlphanumericCodes()) && (!Utils.isAlphanumeric(erc)))
                    || ((!deviceInfo.usesAlphanumericCodes()) && (!Utils.isNumeric(erc)))
                    || (erc.length() > 91)));
                if (ercFail) {
                    throw new ErrorException("AutoLaunchError", autoLaunchErrorMessage);
                }
                boolean userIdFail = ((!Utils.isEmpty(userId)) && (userId.length() > 40));
                if (userIdFail) {
                    throw new ErrorException("AutoLaunchError", autoLaunchErrorMessage);
                }
                // The challenge length is only checked when challenges are in use.
                boolean challengeInUse = ((Utils.isChallengeSupported()) && (Utils.isChallengeEnabled()));
                // The challenge limit is the first entry of getMaxLengths for the policy's
                // application index.
                boolean challengeFail = ((!Utils.isEmpty(challenge)) && (challengeInUse)
                    && (challenge.length() > deviceInfo.getConfiguration(settings.getPolicy().getApplicationIndex()).getMaxLengths()[0]));
                if (challengeFail) {
                    throw new ErrorException("AutoLaunchError", autoLaunchErrorMessage);
                }

                //Set all the parameters
                FlowManager.getInstance().setState(new ActivationState(FlowManager.getInstance().getDisplay()));
                ((ActivationState)FlowManager.getInstance().getState()).setOfflineData(serialNumber, activationCode, erc, userId, challenge);
                return;
            }

            if (modeOnlineActivation) {
                AppSettings settings
                    = AppContext.getSettings();

                String autoLaunchErrorMessage
                    = settings
                        .getGeneral()
                            .getMessage("AutoLaunchError").getText();

                String alreadyActivatedMessage
                    = settings
                        .getActivation().getOnlineStrings()
                            .getMessage("SerialNumberAlreadyActivated").getText();

                // Online links follow the same rule as offline ones: activation must be enabled,
                // and an existing activation blocks a single-instance setup.
                if (!Utils.isOnlineActivationEnabled()) {
                    throw new ErrorException("AutoLaunchError", autoLaunchErrorMessage);
                } else if ((Utils.hasActivation()) && (!Utils.isMultiInstance())) {
                    throw new ErrorException("SerialNumberAlreadyActivated",
                        alreadyActivatedMessage);
                }

                if (params == null) {
                    FlowManager.getInstance().setState(new ActivationState(FlowManager.getInstance().getDisplay()));
                    ((ActivationState)FlowManager.getInstance().getState()).setOnlineData(null, null, null);
                    return;
                }

                String identifier = (String) params.get("identifier");
                String authorizationCode = (String) params.get("authorizationcode");
                String activationPassword = (String) params.get("activationpassword");

                // Verify all the incoming params
                boolean identifierFail = ((!Utils.isEmpty(identifier)) && (identifier.length() > 40));
                // The identifier and activation password are limited to 40 characters; the
                // authorization code also has to pass isAsciiPrintable. Empty values pass and are
                // handed on as they are.
                boolean authorizationCodeFail = ((!Utils.isEmpty(authorizationCode))
                    && ((authorizationCode.length() > 40) || (!ActivationHelper.isAsciiPrintable(authorizationCode))));
                boolean activationPasswordFail = ((!Utils.isEmpty(activationPassword)) && (activationPassword.length() > 40));

                if (identifierFail || authorizationCodeFail || activationPasswordFail) {
                    throw new ErrorException("AutoLaunchError", autoLaunchErrorMessage);
                }

                // Set all the parameters
                FlowManager.getInstance().setState(new ActivationState(FlowManager.getInstance().getDisplay()));
                ((ActivationState)FlowManager.getInstance().getState()).setOnlineData(identifier, authorizationCode, activationPassword);
                return;
            }

            // A secure channel link that passed all checks above ends at the instance selector
            // rather than a token launch.
            if (secureChannelLink) {
                getInstance().startSecureMessage();
                return;
            } 

            // Otherwise launch the token named by the action
            launchAutoActivation(action, params);
            return;

        } catch (ErrorException e) {
            // Use the error returned
            error = e;
        }
        
        // A secure channel error becomes an ErrorCode on the callback's error URL; any other
        // error, including one from parseCallbackParams, shows an ErrorDialog.
        if (secureChannelLink) {
            getInstance().reportError(error);
        }
        else {
            FlowManager.getInstance().getDisplay().show(new ErrorDialog(error));
        }
    }
    
    /**
     * Private constructor
     */
    private ActivationLinkHandler() {
    }
    
    /**
     * Returns the ActivationLinkHandler instance.
     * @return the instance.
     */
    public static ActivationLinkHandler getInstance() {
        // Created on the first call; later calls return the same object, so the stored callback
        // URLs stay available.
        if (instance == null) {
            instance = new ActivationLinkHandler();
        }
        
        return instance;
    }
    
    public void parseCallbackParams(Hashtable params) throws ErrorException {
        try {
            // Every check throws AutoLaunchError, and the catch below turns any other exception,
            // such as one from URL decoding, into the same error. All four of x-success, x-error,
            // x-cancel and secure_message are required; fields already assigned stay set when a
            // later check fails.
            if ((params == null) || (params.isEmpty())) {
                throw new ErrorException("AutoLaunchError",
                    AppContext.getSettings().getGeneral().getMessage("AutoLaunchError").getText());
            }
            successUrl = (String)params.get("x-success");
            errorUrl = (String)params.get("x-error");
            cancelUrl = (String)params.get("x-cancel");
            secureMessage = (String)params.get("secure_message");
            
            if (Utils.isEmpty(successUrl) ||
                Utils.isEmpty(errorUrl) ||
                Utils.isEmpty(cancelUrl) ||
                Utils.isEmpty(secureMessage)) {
                throw new ErrorException("AutoLaunchError",
                    AppContext.getSettings().getGeneral().getMessage("AutoLaunchError").getText());
            }
            
            successUrl = decodeUrl(successUrl);
            errorUrl = decodeUrl(errorUrl);
            cancelUrl = decodeUrl(cancelUrl);
            
            // Each decoded URL must start with the URL of one of the allowed templates from
            // settings.
            if (!isAllowedPrefix(successUrl) ||
                !isAllowedPrefix(errorUrl) ||
                !isAllowedPrefix(cancelUrl)) {
                throw new ErrorException("AutoLaunchError",
                    AppContext.getSettings().getGeneral().getMessage("AutoLaunchError").getText());
            }
        } catch (Exception ex) {
            throw new ErrorException("AutoLaunchError",
                AppContext.getSettings().getGeneral().getMessage("AutoLaunchError").getText());
        }
    }
    
    public void startSecureMessage() {
        if (!Utils.isSecureMessagingEnabled()) {
            // Errors go back to the caller's error URL: 2 when secure messaging is off or no
            // default tab is set, 4 when there are no OTP tokens.
            navigateWithErrorCode(2);
        } else if (AppContext.getSettings().getTabSet().getDefaultTabIndex() == -1) {
            navigateWithErrorCode(2);
        } else if (!Utils.hasOtpTokens()) {
            navigateWithErrorCode(4);
        } else {
            // Handle instance selection
            Navigator display = FlowManager.getInstance().getDisplay();
            // The selector becomes the flow state before it receives the message to show.
            InstanceSelector instanceSelector = new InstanceSelector(display);
            FlowManager.getInstance().setState(instanceSelector);
            instanceSelector.setMessage(secureMessage);
        }        
    }
    
    public void sendWithOtp(String otp) {
        // Opens the success URL through FlowManager after %_OTP_% is replaced with the given OTP.
        MessageTemplate template = new MessageTemplate();
        template.setUrl(successUrl);

        Utils.replaceInTemplate(template, "%_OTP_%", otp);

        sendRequest(template);
    }
    
    public void navigateToCancel() {
        navigate(cancelUrl);
    }
    
    public void reportError(ErrorException error) {
        // Maps known error codes to numbers for the error URL, for example ApplicationLocked gives
        // 8 and SVModified gives 2; any unlisted code, including a null one, gives 1.
        String errorCode = error.getCode();
        int messageErrorCode;
        
        if ("RootDetection".equals(errorCode)) {
            messageErrorCode = 3;
        } else if ("TransactionMessageImageNotValid".equals(errorCode) ||
                   "TransactionMessageNotValid".equals(errorCode)) {
            messageErrorCode = 5;
        } else if ("TransactionMessageLicenseIncorrect".equals(errorCode)) {
            messageErrorCode = 6;
        } else if ("TransactionMessageSignatureNotValid".equals(errorCode)) {
            messageErrorCode = 7;
        } else if ("ApplicationLocked".equals(errorCode)) {
            messageErrorCode = 8;
        } else if ("SVModified".equals(errorCode) ||
            "TransactionMessageCryptoApplicationIndexIncorrect".equals(errorCode)) {
            messageErrorCode = 2;
        }
        else {
            messageErrorCode = 1;
        }
        navigateWithErrorCode(messageErrorCode);
    }
    
    private void navigateWithErrorCode(int code) {
        // ErrorCode is added as a new query or as an extra parameter depending on whether errorUrl
        // already contains ?, so an error URL ending in ?a=1 becomes ?a=1&ErrorCode=5.
        StringBuffer destination = new StringBuffer(errorUrl);
        if (errorUrl.indexOf("?") == -1) {
            destination.append('?');
        } else {
            destination.append('&');
        }
        destination.append("ErrorCode=")
                .append(code);
        
        navigate(destination.toString());
    }
    
    private void navigate(String destination) {
        MessageTemplate template = new MessageTemplate();
        template.setUrl(destination);
        sendRequest(template);
    }
    
    private static void sendRequest(MessageTemplate template) {
        // Failures from FlowManager.begin are shown in an ErrorDialog instead of being thrown to
        // the caller.
        try {
            FlowManager.getInstance().begin(template);
        } catch (ErrorException e) {
            FlowManager.getInstance().getDisplay().show(new ErrorDialog(e));
        }
    }
    
    private static String decodeUrl(String str) {
        // An encoded :// (%3A%2F%2F, uppercase hex only) still present after one decode triggers a
        // second decode, so a doubly encoded URL ends fully decoded; no further rounds follow.
        String decoded = Utils.urlDecode(str);
        
        // Decode a second time if the URL was encoded twice
        if (decoded.indexOf("%3A%2F%2F") != -1) {
            decoded = Utils.urlDecode(decoded);
        }

        return decoded;
    }
    
    private static boolean isAllowedPrefix(String url) {
        boolean isAllowed = false;
        
        // An empty template list allows nothing; the first prefix match ends the search.
        Vector templates = AppContext.getSettings().getGeneral().getAllowedTemplates();
        for (int i = 0; i < templates.size(); i++) {
            MessageTemplate template = (MessageTemplate)templates.elementAt(i);
            
            if (url.startsWith(template.getUrl())) {
                isAllowed = true;
                break;
            }
        }
        
        return isAllowed;
    }
    
    private static void launchAutoActivation(String action, Hashtable params) throws ErrorException {
        AppSettings settings
            = AppContext.getSettings();
        
        String autoLaunchErrorMessage
            = settings
                .getGeneral()
                    .getMessage("AutoLaunchError").getText();
        
        String serialNumberNotFound
            = settings
                .getGeneral()
                    .getMessage("AutoLaunchSerialNumberNotFound").getText();
        
        String serialNumber = null;
        if (params != null) {
            // The serial number is removed from params, so it is no longer among the parameters
            // read later as challenge values.
            serialNumber = (String) params.remove("serialnumber");
        }

        // When several instances are allowed, a serial number is needed to pick one.
        if ((Utils.isEmpty(serialNumber)) && (Utils.isMultiInstance())) {
            throw new ErrorException(
                "AutoLaunchSerialNumberNotFound",
                serialNumberNotFound);
        }

        //Select the first instance by default, override if necessary
        DeviceInfo deviceInfo = null;
        Vector instances = Registry.getInstance().getInstances().getItems();

        // If we have a specified serial number, find the matching
        // instance and select it
        if (!Utils.isEmpty(serialNumber)) {
            Instance instance = null;

            // Check for matching instance
            for (int i = 0; i < instances.size(); i++) {

                // The loop does not stop at a match, so if several instances share a serial number
                // ignoring case, the last one is selected.
                Instance currentInstance = (Instance)instances.elementAt(i);
                DeviceInfo currentDeviceInfo = Registry.getDeviceInfo(currentInstance);

                // If the serial number could not match, just keep going
                if (!serialNumber.toLowerCase().equals(currentDeviceInfo.getSerialNumber().toLowerCase())) {
                    continue;
                }

                instance = currentInstance;
                deviceInfo = currentDeviceInfo;
            }

            if (instance == null) {
                throw new ErrorException(
                    "AutoLaunchSerialNumberNotFound",
                    serialNumberNotFound);
            } else {
                // An instance with the same serial number has been found, so select that
                FlowManager.getInstance().setSelected(instance);
            }
        }
        else {
            // Without a serial number the first instance is selected; with none registered, device
            // info is looked up for a null instance and nothing is selected.
            if (instances.size() > 0) {
                FlowManager.getInstance().setSelected((Instance)instances.elementAt(0));
                deviceInfo = Registry.getDeviceInfo((Instance)instances.elementAt(0));
            } else {
                // No instances: look up the device info without one.
                deviceInfo = Registry.getDeviceInfo(null);
            }
        }

        // Only activated device info leads to a token launch; otherwise action 18 is handed to
        // FlowManager.
        if (deviceInfo != null && deviceInfo.isActivated()) {
            Vector tokens = AppContext.getSettings().getTabSet().getTabs();

            // Find the token by name, ignoring case
            Token foundToken = null;

            // Only Token entries among the tabs are compared, and the first name equal to the
            // action ignoring case is used.
            for (int i = 0; i < tokens.size() && foundToken == null; i++) {
                if (tokens.elementAt(i) instanceof Token) {
                    if (((Token)tokens.elementAt(i)).getName().toLowerCase().equals(action.toLowerCase())) {
                        foundToken = (Token)tokens.elementAt(i);
                    }
                }
            }

            // If the token is not found, throw
            if (foundToken == null) {
                throw new ErrorException("AutoLaunchError",
                    autoLaunchErrorMessage);
            }

            // Tokens that are not local are started through their message template
            if (!foundToken.isLocal()) {
                // Non-local tokens start through their template; no challenge values are read for
                // them.
                FlowManager.getInstance().begin(Utils.templateFor(foundToken));
            }else {
                Configuration configuration = deviceInfo.getConfiguration(foundToken.getApplicationIndex());

                if (Utils.hasChallenge(foundToken)) {
                    // This is a challenge
                    String dtf;
                    String[] dtfs;
                    // The configuration's DTF count sets how many values are collected; an
                    // optional challenge collects none and leaves an empty array.
                    byte numDtfs = configuration.getDtfCount();

                    if (Utils.isChallengeOptional(foundToken)) {
                        // But not a required one
                        numDtfs = 0;
                    }

                    // Build the dtfs array based on the number of dtfs required
                    dtfs = new String[numDtfs];

                    // Set up each challenge.
                    if (numDtfs > 0 && params != null) {
                        // For single challenge instances, look up the "challenge" key
                        if (numDtfs == 1) {
                            // One value comes from the challenge key; several come from dtf1, dtf2
                            // and so on, each checked against its own entry in getMaxLengths.
                            // Absent values stay null in the array, and a value that is too long
                            // aborts with AutoLaunchError.
                            dtf = (String) params.get("challenge");
                            if (!Utils.isEmpty(dtf)) {
                                if (dtf.length() > configuration.getMaxLengths()[0]) {
                                    throw new ErrorException("AutoLaunchError", autoLaunchErrorMessage);
                                } else {
                                    dtfs[0] = dtf;
                                }
                            }
                        } else {
                            for (int i=0; i < numDtfs; i++) {
                                dtf = (String) params.get("dtf" + (i + 1));

                                if (!Utils.isEmpty(dtf)) {
                                    if (dtf.length() > configuration.getMaxLengths()[i]) {
                                        throw new ErrorException("AutoLaunchError", autoLaunchErrorMessage);
                                    } else {
                                        dtfs[i] = dtf;
                                    }
                                }
                            }
                        }
                    }

                    // The ChallengeState gets the token's tab index, then its values, and is
                    // started only after both are set.
                    FlowManager.getInstance().setState(new ChallengeState(
                            FlowManager.getInstance().getDisplay(), tokens.indexOf(foundToken)));
                    ((ChallengeState)FlowManager.getInstance().getState()).setDtfs(dtfs);
                    FlowManager.getInstance().getState().start();
                } else {
                    // A local token without a challenge is not launched; action 18 goes to
                    // FlowManager instead.
                    FlowManager.getInstance().handleAction(18);
                }
            }

        } else {
            FlowManager.getInstance().handleAction(18);
        }
    }
}
