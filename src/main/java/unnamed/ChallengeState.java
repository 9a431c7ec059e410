/*
 * Runs the challenge or OTP step for one token, picked by index from the app's token source. A
 * non-challenge token whose message lacks the user-identifier placeholder goes straight to
 * FlowManager.begin. Preset values get a DTF screen; otherwise the parent's execute runs. proceed
 * chooses between an online request, a DTF entry screen, direct OTP generation and plain message
 * display. handleOption checks scanned responses on screen 16 against the device configuration and
 * the token's field specs and stores them under PENDING_DTFS_KEY. sendOtp builds the OTP from them
 * and either shows a response screen or fills the message template in displayOtp.
 */
package unnamed;

import java.util.Hashtable;

public final class ChallengeState extends SetupStep {
	/**
	 * Set by setIndex from the token source; every method reads the token's type id, fields and
	 * messages from it.
	 */
	private Token token;
	private int index;
	/**
	 * When set through setDtfs, sendOtp uses these values as they are and skips building them
	 * field by field.
	 */
	private String[] dtfs = null;
	/**
	 * Used once: execute shows them on a DTF screen and then clears them.
	 */
	private String[] presetDtfs = null;
	/**
	 * Set when the internal-validation wait screen is shown; onBack then takes the retry path
	 * whatever the screen id.
	 */
	private boolean waitingForInternal = false;

    public ChallengeState(Navigator screen, int index) {
    	super(screen);
    	
        setIndex(index);
    }

    public ChallengeState(Navigator screen, int index, String[] presetDtfs) {
    	super(screen);
    	
        setIndex(index);
        this.presetDtfs = presetDtfs;
    }

    private void setIndex(int index) {
        this.index = index;
        // The index must lie within the token Vector, or elementAt throws
        // ArrayIndexOutOfBoundsException.
        token = (Token) AppContext.getInstance().getTokenSource().getTokens().elementAt(index);
    }

    public final void setDtfs(String[] dtfs) {
        this.dtfs = dtfs;
    }

    public final void start() {
        // The geolocation wait runs only when geolocation is enabled and the token also requires a
        // location.
        if (Utils.isGeolocationEnabled() && token.requiresLocation()) {
            startWithGeolocation();
        } else {
            execute();
        }
    }

    protected final void execute() {
        try {
            // A non-challenge token only needs this step when its message contains the
            // user-identifier placeholder; otherwise the message is handed over and nothing else
            // runs.
            if (!token.isChallenge()) {
                boolean hasPlaceholder = false;
                
                MessageTemplate message = Utils.buildMessage(token);
                
                String[] placeholders = { "%_UserIdentifier_%" };

                for (int i = 0; i < placeholders.length && !hasPlaceholder; i++) {
                    if (message.getText().indexOf(placeholders[i]) != -1) {
                        hasPlaceholder = true;
                    }
                }
                
                if (!hasPlaceholder) {
                    exitToScreen();
                    FlowManager.getInstance().begin(Utils.buildMessage(token));
                    return;
                }
            }

            if (presetDtfs != null) {
                screen.show(Utils.buildDtfsScreen(token, presetDtfs));
                // Cleared so that a later restart goes through the parent's execute instead of
                // showing the same preset values again.
                presetDtfs = null;
            } else {
                super.execute();
            }
        } catch (ErrorException error) {
            screen.show(Utils.buildErrorScreen(error, false));
            exitToScreen();
        }
    }

    protected final void proceed() throws ErrorException {
        if (token.isChallenge()) {
            // Online tokens get a request of type 16 that carries the token's payload and
            // signature. Input-required or skippable tokens get the DTF screen. Any other
            // challenge token generates its OTP at once with no PIN.
            if (Utils.isOnlineRequest(token)) {
                RequestBuilder request = Utils.createRequest(token.getId());
                
                request.setType(16);
                request.setPayload(token.getPayload());
                request.setSignature(token.getSignature());
                
                screen.show(request);
            } else if (Utils.isInputRequired() || Utils.isSkippable(token)) {
                FlowManager.getInstance().startTimer();
                showDtfsScreen(dtfs);
            } else {
                sendOtp(null);
            }
        } else {
            displayOtp(null, null);
        }
    }

    public final void onBack() {
        // Back does nothing while FlowManager's sessionFlag is set.
        if (!FlowManager.getInstance().sessionFlag) {
            if (screen.getScreenId() == 16 || waitingForInternal) {
                exitToScreen();
                try {
                    FlowManager.getInstance().retryAction();
                } catch (ErrorException error) {
                    screen.show(Utils.buildErrorScreen(error, false));
                }
            } else if (screen.getScreenId() == 1) {
                exitToScreen();
            } else {
                super.onBack();
            }
        }
    }

    public final void handleOption(int action) {
        try {
            switch (screen.getScreenId()) {
            case 16:
                if (action == 0) {
                    exitToScreen();
                    FlowManager.getInstance().retryAction();
                } else {
                    String response = screen.getFieldValue(12);
                    // Field 15 holds the response type as decimal text, and parseInt needs a
                    // number there.
                    int type = Integer.parseInt(screen.getFieldValue(15));
                    int count = Registry.getDeviceInfo().getConfiguration(token.getTypeId()).getFieldCount();
                    // The last argument is true only when the configuration has more than one
                    // field.
                    Hashtable parsedDtfs = Utils.parseDtfs(response, type, token, count > 1);
                    Hashtable processedDtfs = new Hashtable();
                    int nbDtfs = 0;
                    
                    // Keys DTF1 to DTF8 are mapped to zero-based Integer keys. nbDtfs ends as the
                    // highest key number present, not the count: with only DTF1 and DTF3 it is 3.
                    if (parsedDtfs.containsKey("DTF1")) {
                        processedDtfs.put(new Integer(0), parsedDtfs.get("DTF1"));
                        nbDtfs = 1;
                    }
                    
                    if (parsedDtfs.containsKey("DTF2")) {
                        processedDtfs.put(new Integer(1), parsedDtfs.get("DTF2"));
                        nbDtfs = 2;
                    }

                    if (parsedDtfs.containsKey("DTF3")) {
                        processedDtfs.put(new Integer(2), parsedDtfs.get("DTF3"));
                        nbDtfs = 3;
                    }

                    if (parsedDtfs.containsKey("DTF4")) {
                        processedDtfs.put(new Integer(3), parsedDtfs.get("DTF4"));
                        nbDtfs = 4;
                    }

                    if (parsedDtfs.containsKey("DTF5")) {
                        processedDtfs.put(new Integer(4), parsedDtfs.get("DTF5"));
                        nbDtfs = 5;
                    }

                    if (parsedDtfs.containsKey("DTF6")) {
                        processedDtfs.put(new Integer(5), parsedDtfs.get("DTF6"));
                        nbDtfs = 6;
                    }

                    if (parsedDtfs.containsKey("DTF7")) {
                        processedDtfs.put(new Integer(6), parsedDtfs.get("DTF7"));
                        nbDtfs = 7;
                    }

                    if (parsedDtfs.containsKey("DTF8")) {
                        processedDtfs.put(new Integer(7), parsedDtfs.get("DTF8"));
                        nbDtfs = 8;
                    }
                    
                    Configuration configuration = Registry.getDeviceInfo().getConfiguration(token.getTypeId());
                    int nbFields = configuration.getFieldCount();

                    // A response with more values than the configuration has fields is rejected as
                    // ImageInvalid.
                    if (nbDtfs > nbFields) {
                        throw new ErrorException("ImageInvalid", token.getError("ImageInvalid").getText());
                    }

                    FieldSpec[] fields = token.getFields();
                    
                    // For each configured field, a type 1 field must have a value and any other
                    // type must not. A present value must have a length within that field's min
                    // and max. For example, a type 1 field with a maximum of 8 rejects a
                    // 9-character value. This needs the token to define at least nbFields field
                    // specs.
                    for (int i = 0; i < nbFields; i++) {
                        boolean invalid = (fields[i].getType() != 1 && processedDtfs.containsKey(new Integer(i)));
                        
                        if (!invalid) {
                            invalid = (fields[i].getType() == 1 && !processedDtfs.containsKey(new Integer(i)));
                        }
                        
                        if (invalid) {
                            throw new ErrorException("ImageInvalid", token.getError("ImageInvalid").getText());
                        }

                        if (processedDtfs.containsKey(new Integer(i))) {
                            String dtf = (String) processedDtfs.get(new Integer(i));

                            if (dtf.length() > configuration.getMaxLengths()[i] || dtf.length() < configuration.getMinLengths()[i]) {
                                throw new ErrorException("ImageInvalid", token.getError("ImageInvalid").getText());
                            }
                        }
                    }
                    
                    // Keys absent from the parsed response leave null entries in this array.
                    String[] dtfs = new String[count];
                    
                    for (int i = 0; i < count; i++) {
                        dtfs[i] = (String) parsedDtfs.get("DTF" + (i + 1));
                    }
                    
                    getValues().put("PENDING_DTFS_KEY", dtfs);
                    
                    // Input-required, online-only or skippable tokens show the DTF screen again
                    // with the scanned values; other tokens generate the OTP at once.
                    if (Utils.isInputRequired() || token.isOnlineOnly() || Utils.isSkippable(token)) {
                        FlowManager.getInstance().startTimer();
                        showDtfsScreen(dtfs);
                    } else {
                        sendOtp(null);
                    }
                }
                
                break;
            // Action 10 shows the stored OTP, 9 goes home and 29 continues the flow. Any other
            // action retries unless the camera is available, retry is allowed, and neither
            // hasInstance nor isMultipleDevices holds; only then does navigation continue.
            case 17:
                if (action == 10) {
                    // Relies on sendOtp having stored RESPONSE_KEY, which it does only for tokens
                    // that store responses.
                    OtpResult result = (OtpResult) getValues().get("RESPONSE_KEY");
                    String[] dtfs = (String[]) getValues().get("PENDING_DTFS_KEY");
                
                    displayOtp(result.getOtp(), dtfs);
                } else if (action == 9) {
                    exitToScreen();
                    FlowManager.getInstance().showHome();
                } else if (action == 29) {
                    exitToScreen();
                    FlowManager.getInstance().continueFlow(false);
                } else if (!Utils.isCameraAvailable() || !Utils.canRetry() || Utils.hasInstance() || Utils.isMultipleDevices()) {
                    exitToScreen();
                    FlowManager.getInstance().retryAction();
                } else {
                    screen.continueNavigation();
                }
                
                break;
            // Action 0 cancels, 9 goes home, and any other action submits the PIN from field 2.
            case 6:
                if (action == 0) {
                    // Cancelling retries the action when the token is secured or online or retry
                    // is not allowed; otherwise navigation continues.
                    if (Utils.isSecured() || Utils.isOnlineRequest(token) || !Utils.canRetry()) {
                        exitToScreen();
                        FlowManager.getInstance().retryAction();
                    } else {
                        screen.continueNavigation();
                    }
                } else if (action == 9) {
                    exitToScreen();
                    FlowManager.getInstance().showHome();
                } else if (Utils.isBiometricLocked()) {
                    sendOtp("");
                } else {
                    sendOtp(screen.getFieldValue(2));
                }
                
                break;
            }
        } catch (ErrorException error) {
            if ("CameraPermissionRequired".equals(error.getCode())) {
                screen.show(Utils.buildErrorScreen(error, true));
            } else {
                screen.show(Utils.buildErrorScreen(error, false));
            }
        }
    }

    protected final void onConfirm() {
        // Confirming clears this state's values and retries the current action.
        exitToScreen();
        FlowManager.getInstance().retryAction();
    }

    private void sendOtp(String pin) throws ErrorException {
        try {
            int fieldCount = Registry.getDeviceInfo().getConfiguration(token.getTypeId()).getFieldCount();
            String[] dtfs = null;
            
            // With no configured fields, dtfs stays null and the OTP is built without data fields.
            if (fieldCount > 0) {
                dtfs = new String[fieldCount];

                if (this.dtfs != null) {
                    // The array allocated above is replaced entirely, so preset values take
                    // priority over per-field building.
                    dtfs = this.dtfs;
                } else {
                    String[] pendingDtfs = (String[]) getValues().get("PENDING_DTFS_KEY");
                    FieldSpec[] fields = token.getFields();
                    
                    // Fields are filled by type: 1 from the parsed response and 0 from screen
                    // field 100+i. Other types go by source: 0 is the app version without dots
                    // ("4.2.1" gives "421"), 2 the serial after its first three characters, 3 the
                    // sequence number, and 1 is "1" when the root detection result is 2, else
                    // "0". Any other source leaves null.
                    for (int i = 0; i < fieldCount; i++) {
                        String value = null;

                        if (fields[i].getType() == 1) {
                            // Type 1 values come from the array that handleOption stored, so
                            // scanning must have happened first.
                            value = pendingDtfs[i];
                        } else if (fields[i].getType() == 0) {
                            value = screen.getFieldValue(i + 100);
                        } else if (fields[i].getSource() == 0) {
                            value = Utils.replace(FlowManager.getVersion(), ".", "");
                        } else if (fields[i].getSource() == 2) {
                            value = Registry.getDeviceInfo().getSerialNumber().substring(3);
                        } else if (fields[i].getSource() == 3) {
                            value = String.valueOf(Registry.getDeviceInfo().getSequenceNumber());
                        } else if (fields[i].getSource() == 1) {
                            value = (FlowManager.getInstance().getDetectionResult() == 2) ? "1" : "0";
                        }
                        
                        dtfs[i] = value;
                    }
                }
            }

            // A locked biometric signals failure and aborts with BiometricAuthenticationFailed
            // before any OTP is created.
            if (Utils.isBiometricLocked()) {
                Feedback.signalFailure();
                
                token.getMessage("BiometricDescriptionMessage").getText();
                
                throw new ErrorException(token.getError("BiometricAuthenticationFailed").getText());
            } else {
                OtpResult result = Utils.createOtpResult(token, token.getTypeId(), pin, dtfs, token.requiresLocation());
            
                // Result and DTFs are stored only when the token stores responses. Screen 17,
                // action 10, reads them back later.
                if (token.getChallengeInfo().needsResponse()) {
                    if (token.getChallengeInfo().storesResponse()) {
                        getValues().put("RESPONSE_KEY", result);
                    
                        if (dtfs != null && dtfs.length > 0) {
                            getValues().put("PENDING_DTFS_KEY", dtfs);
                        }
                    }
                    
                    // Tokens that need a response show a response screen built from the result;
                    // the others go straight to message display.
                    screen.show(Utils.buildResponse(token, result));
                } else {
                    displayOtp(result.getOtp(), dtfs);
                }
            }
        } catch (ProcessException error) {
            // A ProcessException from OTP creation is handled as Back, which on screen 16 retries
            // the action.
            onBack();
        }
    }

    /**
     * Fills the token message with serial, sequence number, OTP, each DTF under
     * FieldKeys.dtfKeys[i], the challenge and the user identifier. dtfs must not have more entries
     * than that key table.
     */
    private void displayOtp(String otp, String[] dtfs) throws ErrorException {
        MessageTemplate message = Utils.buildMessage(token);
            
        DeviceInfo deviceInfo = Registry.getDeviceInfo();
        
        Utils.fillTemplate(message, "%_SerialNumber_%", deviceInfo.getSerialNumber());
        Utils.fillTemplate(message, "%_SequenceNumber_%", Integer.toString(Registry.getDeviceInfo().getSequenceNumber()));
        Utils.fillTemplate(message, "%_OTP_%", otp);
        
        if (dtfs != null) {
            for (int i = 0; i < dtfs.length; i++) {
                Utils.fillTemplate(message, FieldKeys.dtfKeys[i], dtfs[i]);
            }
        }
        
        // When the device matches the token type, the challenge placeholder takes the first DTF
        // value.
        if (Utils.matchesDevice(deviceInfo, token.getTypeId())) {
            Utils.fillTemplate(message, "%_Challenge_%", dtfs[0]);
        }
        
        String userName = FlowManager.getInstance().getSelected().getIdentifier();
        
        // An empty identifier leaves its placeholder unfilled.
        if (!Utils.isEmpty(userName)) {
            Utils.fillTemplate(message, "%_UserIdentifier_%", userName);
        }
        
        // With internal validation, a wait screen is shown and waitingForInternal makes Back
        // retry. Otherwise the values are cleared and the finished message goes to FlowManager.
        if (token.getChallengeInfo().hasInternalValidation()) {
            String wait = token.getMessage("InternalValidationWaitMessage").getText();
            waitingForInternal = true;

            ChallengeScreen challenge = new ChallengeScreen(screen, token, message);
            challenge.show(wait);
        } else {
            exitToScreen();
            FlowManager.getInstance().begin(message);
        }
    }

    private void showDtfsScreen(String[] dtfs) {
        // Starts the timer itself, in addition to the startTimer calls made before this method is
        // invoked.
        FlowManager.getInstance().startTimer();
        screen.show(Utils.buildDtfsScreen(token, dtfs));
    }

    public final boolean hasDtfs() {
        Configuration configuration = Registry.getDeviceInfo().getConfiguration(token.getTypeId());
        // True only when the configuration has fields and the token is neither an online request
        // nor offline.
        return (configuration.getFieldCount() > 0 && !Utils.isOnlineRequest(token) && !Utils.isOffline(token));
    }

    public final String[] readDtfs() {
        // Reads the values from the current screen according to the token type's configuration.
        return Utils.dataValues(screen, Registry.getDeviceInfo().getConfiguration(token.getTypeId()));
    }

    public final int getIndex() {
        return index;
    }
}
