/*
 * Static checks and a save step used during activation. isActivationValid compares a presented hex
 * string with a diversifier taken from settings or from the selected instance. saveActivationData
 * writes activation data onto the instance selected in FlowManager, persists the Registry, then
 * keeps or clears the key-wrapping password in PasswordHolder. isSerialInUse, validateChallenge,
 * validatePassword and isPasswordRequired read Registry instances, device info and settings, and
 * report failures as ErrorException with a message code and text looked up from a string table.
 * saveActivationData and isActivationValid read FlowManager's selected instance, so a selection
 * must exist before either is called.
 */
package unnamed;

import java.util.Vector;

public abstract class ActivationChecks {

    protected static void saveActivationData(byte[] activationData, String keyWrappingPass) throws ErrorException {
        // The activation data goes onto the selected instance before the save below so that
        // Registry persists it; getSelected must return a non-null instance here.
        FlowManager.getInstance().getSelected().setActivationData(activationData);
        if (FlowManager.getInstance().getSelected().getName() == null) {
            //Update the name to the default
            FlowManager.getInstance().getSelected().setName(
                Registry.getDeviceInfo().getSerialNumber());
        }

        // Persist the registry
        Registry.getInstance()
            .save();

        // Keep the password, or clear it if none was given.
        if (Utils.isEmpty(keyWrappingPass)) {
            PasswordHolder.clear();
        } else {
            // storePassword returns without storing when the value is empty or password storage is
            // disabled in settings; otherwise it stores the password and starts the expiry timer.
            PasswordHolder.storePassword(keyWrappingPass);
        }
    }

    protected static boolean isActivationValid(String presented) {
        byte[] diversifier = null;
        // Offline activation or a fixed diversifier take the diversifier from the settings hex
        // string, two hex characters per byte, so a 16-character string yields 8 bytes. Otherwise
        // the selected instance's own diversifier is copied, and if it has none the array stays
        // null.
        if ((Utils.isOfflineActivationEnabled()) || (Utils.isFixedDiversifier())) {
            diversifier = new byte[(AppContext.getSettings().getActivation().getDiversifierHex().length()) / 2];
            System.arraycopy(Utils.hexToBytes(AppContext.getSettings().getActivation().getDiversifierHex()), 0, diversifier, 0, diversifier.length);
        } else if (FlowManager.getInstance().getSelected().getDiversifier() != null) {
            //Use the diversifier stored with the selected instance
            diversifier = new byte[FlowManager.getInstance().getSelected().getDiversifier().length];
            System.arraycopy(FlowManager.getInstance().getSelected().getDiversifier(), 0, diversifier, 0, diversifier.length);
        }

        boolean isValid;
        // A null or empty diversifier leaves nothing to compare, so any presented value is
        // accepted.
        if (Utils.isEmptyArray(diversifier)) {
            isValid = true;
        } else if ((diversifier.length << 1) > presented.length()) {
            // Reached when the presented string is shorter than the diversifier's hex form at two
            // characters per byte; a 20-byte diversifier needs at least 40 characters.
            isValid = false;
        } else {
            DeviceInfo newDeviceInfo = new DeviceInfo(diversifier);

            // Only the first expected.length() characters of the presented value take part;
            // anything after them is ignored.
            String expected = Utils.toHex(diversifier);
            String presentedBegin = presented.substring(0, expected.length());

            // The hex of the key bytes from a DeviceInfo built on the diversifier marks a position
            // inside the expected string; the comparison below skips the 32 hex characters
            // starting there.
            int middleIndex = expected.indexOf(Utils.toHex(newDeviceInfo.getKeyBytes()));

            // The prefix before that position and the rest after the skipped 32 characters must
            // both match exactly; with a 40-character expected string and the position at 4,
            // characters 0 to 3 and 36 to 39 are compared while 4 to 35 may differ.
            if ((expected.substring(0, middleIndex)).equals(presentedBegin.substring(0, middleIndex))) {
                String expectedHalf = expected.substring(middleIndex + 32);
                String presentedHalf = presentedBegin.substring(middleIndex + 32);

                isValid = expectedHalf.equals(presentedHalf);
            } else {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Throws the SerialNumberAlreadyActivated code with its text from the given table when
     * isSerialInUse finds a match; otherwise it returns with no effect.
     */
    public static void checkSerialNotActivated(String serialNumber, StringTable stringTable)
        throws ErrorException {

        // If serial is already in use, then throw an error
        if (ActivationChecks.isSerialInUse(serialNumber)) {
            throw new ErrorException("SerialNumberAlreadyActivated",
                stringTable.getMessage("SerialNumberAlreadyActivated").getText());
        }
    }

    /**
     * Used to check if there is an existing registration with that serial number
     * @param serialNumber serial number to check for
     * @return true if the serial number is already in use
     */
    public static boolean isSerialInUse(String serialNumber) {
        Vector registrations = Registry.getInstance().getInstances().getItems();
        // The selected instance is excluded so that re-activating it does not clash with itself;
        // -1 excludes nothing, which is the case when no instance is selected or it is not in the
        // list.
        int currentlySelected = -1;
        Instance currentInstance = FlowManager.getInstance().getSelected();
        if (currentInstance != null) {
            currentlySelected = registrations.indexOf(currentInstance);
        }

        boolean inUse = false;
        // The loop stops at the first match. Registrations without device info are skipped, the
        // comparison is case-sensitive, and serialNumber must be non-null.
        for (int index = 0; index < registrations.size() && !inUse; index++) {
            // Check every registration bar the one that is selected
            if (index != currentlySelected) {
                DeviceInfo deviceInfo = Registry.getDeviceInfo((Instance)registrations.elementAt(index));
                if ((deviceInfo != null) && (serialNumber.compareTo(deviceInfo.getSerialNumber()) == 0)) {
                    inUse = true;
                }
            }
        }

        return inUse;
    }

    public static void validateChallenge(DeviceInfo deviceInfo, String challenge) throws ErrorException {
        // Nothing is checked unless the device both supports and requires a challenge. An empty
        // challenge fails first, then the minimum and maximum lengths, both read for the policy's
        // application index and position 0; each length message has its placeholder replaced with
        // the limit.
        if (Utils.supportsChallenge(deviceInfo)) {
            if (Utils.requiresChallenge(deviceInfo)) {
                Policy policy = AppContext.getSettings().getPolicy();

                // Validate
                if (Utils.isEmpty(challenge)) {
                    throw new ErrorException("ChallengeEmpty",
                        policy.getMessage("ChallengeEmpty").getText());
                }

                // Do challenge min length checks
                int minChallengeLength = Utils.getMinChallengeLength(
                    deviceInfo, policy.getApplicationIndex(), 0);

                if (challenge.length() < minChallengeLength) {

                    String challengeTooShort = Utils.replace(
                        policy.getMessage("ChallengeTooShort").getText(), 
                        "%_MinLength_%", 
                        Integer.toString(minChallengeLength));

                    throw new ErrorException("ChallengeTooShort",
                        challengeTooShort);
                }

                // Do challenge max length checks
                int maxChallengeLength = Utils.getMaxChallengeLength(
                    deviceInfo, policy.getApplicationIndex(), 0);

                if (challenge.length() > maxChallengeLength) {

                    String challengeTooLong = Utils.replace(
                        policy.getMessage("ChallengeTooLong").getText(), 
                        "%_MaxLength_%", 
                        Integer.toString(maxChallengeLength));

                    throw new ErrorException("ChallengeTooLong",
                        challengeTooLong);
                }
            }
        }
    }

    public static void validatePassword(DeviceInfo deviceInfo, String password, String confirmation, StringTable stringTable) throws ErrorException {
        // Checks run only when isPasswordRequired says so: empty password first, then the allowed
        // character set when restricted, then an exact match with the confirmation when
        // confirmation is required; the first failure is thrown.
        if (isPasswordRequired(deviceInfo)) {
            if (Utils.isEmpty(password)) {
                throw new ErrorException("PasswordEmpty",
                    stringTable.getMessage("PasswordEmpty").getText());
            }

            // If the characters are restricted, check the password against them
            if (Utils.isPasswordCharsetRestricted()) {
                if (!Utils.hasValidPasswordChars(password)) {
                    throw new ErrorException("PasswordCharactersInvalid",
                        stringTable.getMessage("PasswordCharactersInvalid").getText());
                }
            }

            // And if we also have a "confirmation" password,
            // then check that it matches
            if (Utils.isPasswordConfirmationRequired()) {
                if (!password.equals(confirmation)) {
                    throw new ErrorException("ConfirmationPasswordIncorrect",
                        stringTable.getMessage("ConfirmationPasswordIncorrect").getText());
                }
            }
        }
    }

    /**
     * Determines whether the user is required to choose a password.
     * @param deviceInfo device information.
     * @return true if a password is required, false otherwise.
     */
    public static boolean isPasswordRequired(DeviceInfo deviceInfo) {
        boolean required = false;

        // A device that itself requires a password always gives true. Otherwise the result is true
        // only when secure messaging is on, more than one instance is registered, and the first
        // registered instance is encrypted with a password set; a single instance gives false.
        if (!deviceInfo.requiresPassword()) {
            if (Utils.isSecureMessagingEnabled()) {
                Vector registrations = Registry.getInstance().getInstances().getItems();

                // With other instances present, follow the first instance
                if (registrations.size() > 1) {
                    DeviceInfo first = Registry.getDeviceInfo((Instance)registrations.elementAt(0));
                    required = (first != null && first.isEncrypted() && first.isPasswordSet());
                }
            }
        }
        else
            required = true;

        return required;
    }

}
