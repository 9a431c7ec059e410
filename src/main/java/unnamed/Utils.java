/*
 * Static helpers used by the token's flows. Feature and session checks read state from AppContext,
 * Registry and FlowManager. The crypto section computes time-based one-time passwords, protects
 * instance secrets with a password, and verifies issuer-signed messages. The screen section builds
 * Screen objects whose titles, field labels and command labels come from string keys. An OTP
 * request runs checkDataFields, then otpFor, which unlocks the secret through secretOf and protect
 * and then calls otp and truncate for the current timeStep. Issuer messages pass through
 * readMessage, which checks their fields and ECDSA signature, before parseResponse or parseDtfs
 * apply their own checks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * Shared helpers: settings rules, screens, text, and the token's crypto (signed issuer messages,
 * password protection and time-based one-time passwords).
 */
public final class Utils {

    /**
     * Seconds per OTP time step.
     */
    static final int TIME_STEP = 30;

    /**
     * Rows are indexed by message kind (0 licence, 1 instance message, 2 transaction message) and
     * columns by status minus one, so statuses 1 to 5 each have a slot; a null slot becomes
     * "InternalError" in messageError.
     */
    private static final String[][] MESSAGE_ERRORS = {
        { "MultiDeviceLicenseActivationMessageImageNotValid", "MultiDeviceLicenseActivationMessageSignatureNotValid",
            "MultiDeviceLicenseActivationMessageGroupIncorrect", null, null },
        { "MultiDeviceInstanceActivationMessageImageNotValid", "MultiDeviceInstanceActivationMessageSignatureNotValid", null,
            "MultiDeviceInstanceActivationMessageLicenseIncorrect", "MultiDeviceInstanceActivationMessageDeviceIdIncorrect" },
        { "TransactionMessageImageNotValid", "TransactionMessageSignatureNotValid",
            "TransactionMessageCryptoApplicationIndexIncorrect", "TransactionMessageLicenseIncorrect", null } };

    /**
     * The class only holds static members, so it is never instantiated.
     */
    private Utils() {
    }

    // ---- Text ----

    public static boolean isEmpty(String value) {
        // Treats null and "" alike, so callers need no separate null check.
        return value == null || value.length() == 0;
    }

    public static boolean isEmptyArray(byte[] value) {
        // Same rule as isEmpty, for byte arrays: null or length 0.
        return value == null || value.length == 0;
    }

    public static boolean isNumeric(String value) {
        // The regex needs at least one ASCII digit, so "" and null are both false, and signs,
        // spaces and decimal points fail.
        return !isEmpty(value) && value.matches("[0-9]+");
    }

    public static boolean isAlphanumeric(String value) {
        // ASCII letters and digits only; accented letters and "_" fail, and so do null and "".
        return !isEmpty(value) && value.matches("[A-Za-z0-9]+");
    }

    /**
     * Replaces every occurrence of a text; a null value counts as "".
     */
    public static String replace(String text, String key, String value) {
        // A null text stays null, while a null replacement removes the key; for example
        // replace("a%X%b", "%X%", null) gives "ab".
        return text == null ? null : text.replace(key, value == null ? "" : value);
    }

    /**
     * Splits at every occurrence of the separator, keeping empty parts.
     */
    public static String[] split(String text, String separator) {
        // Unlike String.split, the separator is literal text rather than a regex, and trailing
        // empty parts are kept: split("a&&b&", "&") gives "a", "", "b", "".
        Vector parts = new Vector();
        int start = 0;
        // Each search starts just past the previous separator, so overlapping matches are not
        // counted twice.
        for (int end = text.indexOf(separator); end != -1; end = text.indexOf(separator, start)) {
            parts.addElement(text.substring(start, end));
            // Skips the whole separator, which allows separators longer than one character.
            start = end + separator.length();
        }
        // The text after the last separator, possibly "", is always added, so the result has one
        // more part than the number of separators.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String urlDecode(String value) {
        try {
            // UTF-8 support is required of every Java platform, so the checked exception cannot
            // occur in practice and is rethrown unchecked.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills a placeholder in a message's text and link.
     */
    public static void fillTemplate(MessageTemplate template, String key, String value) {
        // The text is filled here, and the URL and header are filled by replaceInTemplate, so a
        // placeholder is replaced in all three places.
        template.setText(replace(template.getText(), key, value));
        // Reuses the link replacement so the URL and header follow the same null rules as the
        // text.
        replaceInTemplate(template, key, value);
    }

    /**
     * Replaces a text in a message's link: its URL and header.
     */
    public static void replaceInTemplate(MessageTemplate template, String key, String value) {
        // Goes through replace, so a null URL or header stays null rather than failing.
        template.setUrl(replace(template.getUrl(), key, value));
        template.setHeader(replace(template.getHeader(), key, value));
    }

    public static boolean templateContains(MessageTemplate template, String key) {
        // Only the URL and header are searched, not the text; a null part counts as not containing
        // the key.
        return (template.getUrl() != null && template.getUrl().indexOf(key) != -1)
            || (template.getHeader() != null && template.getHeader().indexOf(key) != -1);
    }

    /**
     * @return a new copy of the token's message and link
     */
    public static MessageTemplate buildMessage(Token token) {
        // The result is whatever Token.getTemplate returns; callers then edit it with
        // fillTemplate.
        return token.getTemplate();
    }

    public static MessageTemplate templateFor(Token token) {
        // Same result as buildMessage.
        return buildMessage(token);
    }

    public static long toSeconds(long seconds) {
        // Returns its argument unchanged.
        return seconds;
    }

    /**
     * @return the text of a user interface key, or the key itself
     */
    static String text(String key) {
        // The key is passed as the default, so a missing entry shows the key itself instead of
        // null.
        return AppContext.getInstance().getStrings().get(key, key);
    }

    // ---- Hex ----

    public static String toHex(byte[] data) {
        // Each byte becomes two characters, so the result is twice the array's length.
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The mask clears sign-extended bits from negative bytes, and forDigit gives lowercase
            // letters, which are then upper-cased; for example {0x0A, (byte) 0xFF} gives "0AFF".
            hex.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0xF, 16)));
            hex.append(Character.toUpperCase(Character.forDigit(data[i] & 0xF, 16)));
        }
        return hex.toString();
    }

    /**
     * @throws IllegalArgumentException when the text is not hex
     */
    public static byte[] fromHex(String hex) {
        // Rejects odd lengths and non-hex characters up front, so parseInt below cannot fail; ""
        // passes and gives an empty array.
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            throw new IllegalArgumentException("not hex: " + hex);
        }
        // Two hex digits per byte: "0AFF" gives a 2-byte array.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // The pair is parsed as 0 to 255, and the cast keeps its low 8 bits, so "FF" becomes
            // -1.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static byte[] hexToBytes(String hex) {
        // Same contract as fromHex, including the IllegalArgumentException.
        return fromHex(hex);
    }

    // ---- Settings rules ----

    private static boolean feature(String key) {
        // Every feature flag below is a configuration lookup by key through this method.
        return AppContext.getConfiguration().is(key);
    }

    public static boolean isMultiInstance() {
        // Several public methods here only delegate to another check (hasInstance,
        // isMultipleDevices, isListMode, isSecureMode, isSecured, isRequiredField,
        // hasCharacterRules, isValidChars, isBlocked), so they and their targets always agree.
        return feature("feature.multiInstance");
    }

    public static boolean hasInstance() {
        return isMultiInstance();
    }

    public static boolean isMultiDevice() {
        return feature("feature.multiDevice");
    }

    public static boolean isMultipleDevices() {
        return isMultiDevice();
    }

    public static boolean usesInstanceList() {
        return feature("feature.instanceList");
    }

    public static boolean isListMode() {
        return usesInstanceList();
    }

    /**
     * @return whether the activation method is chosen on a screen of its own
     */
    public static boolean firstRunAvailable() {
        return feature("feature.firstRun");
    }

    public static boolean isBiometricEnabled() {
        return feature("feature.biometric");
    }

    /**
     * @return false: no biometric sensor holds the key
     */
    public static boolean isBiometricLocked() {
        // A constant false, whatever the configuration says.
        return false;
    }

    public static boolean isGeolocationEnabled() {
        return feature("feature.geolocation");
    }

    public static boolean isSecureMessagingEnabled() {
        return feature("feature.secureMessaging");
    }

    public static boolean isSecureMode() {
        return isSecureMessagingEnabled();
    }

    public static boolean isSecured() {
        return isSecureMessagingEnabled();
    }

    /**
     * @return whether the policy's application takes a challenge
     */
    public static boolean isChallengeSupported() {
        // Uses the selected instance's device info and the policy's application index, through
        // supportsChallenge.
        return supportsChallenge(Registry.getDeviceInfo());
    }

    public static boolean isChallengeEnabled() {
        return feature("feature.challenge");
    }

    public static boolean canReplaceInstance() {
        return feature("feature.replace");
    }

    public static boolean canRetry() {
        return feature("feature.retry");
    }

    public static boolean isSkipNameEntry() {
        return feature("feature.skipNameEntry");
    }

    public static boolean shouldStoreActivation() {
        return feature("feature.storeActivation");
    }

    /**
     * @return whether unverified instances must be checked
     */
    public static boolean isCheckEnabled() {
        return feature("feature.check");
    }

    public static boolean isOfflineActivationEnabled() {
        return feature("activation.offline");
    }

    public static boolean isOnlineActivationEnabled() {
        return feature("activation.online");
    }

    public static boolean isFixedDiversifier() {
        return feature("activation.fixedDiversifier");
    }

    public static int getMaxActivationCodeLength() {
        // 41 is the default passed to getInt for when the setting is absent.
        return AppContext.getConfiguration().getInt("activation.codeMaxLength", 41);
    }

    public static boolean isPasswordRequired() {
        return feature("password.required");
    }

    public static boolean isRequiredField() {
        return isPasswordRequired();
    }

    public static boolean isPasswordCharsetRestricted() {
        // A restriction counts as on only when "password.chars" is set and not empty.
        return !isEmpty(AppContext.getConfiguration().get("password.chars"));
    }

    public static boolean hasCharacterRules() {
        return isPasswordCharsetRestricted();
    }

    public static boolean hasValidPasswordChars(String password) {
        // Callers are expected to check isPasswordCharsetRestricted first, as storeEntry does,
        // since the allowed set is read without a null check.
        String allowed = AppContext.getConfiguration().get("password.chars");
        for (int i = 0; i < password.length(); i++) {
            // Each character of the password must appear somewhere in the allowed set; their order
            // and repeats do not matter.
            if (allowed.indexOf(password.charAt(i)) == -1) {
                return false;
            }
        }
        // An empty password has no character to reject, so it passes here; emptiness is checked
        // separately.
        return true;
    }

    public static boolean isValidChars(String password) {
        return hasValidPasswordChars(password);
    }

    public static boolean isPasswordConfirmationRequired() {
        return feature("password.confirm");
    }

    // ---- Session rules ----

    /**
     * @return whether the application lock is on and the password was not entered yet
     */
    public static boolean isLocked() {
        // Locked only when the lock setting is on and the instance list has not been marked
        // unlocked; with the setting off this is always false.
        return AppContext.getSettings().isLockEnabled() && !Registry.getInstance().getInstances().isUnlocked();
    }

    public static boolean isBlocked() {
        return isLocked();
    }

    /**
     * @return false when the default tab is the transaction signing tab: it starts on its own
     *         thread (FlowStarter), so the flow shows the actions screen instead of starting it
     *         again
     */
    public static boolean canContinue() {
        EntryList entries = AppContext.getConfiguration().getEntries();
        int index = entries.getDefaultTabIndex();
        // A default tab index of -1 means no default tab, which allows continuing; otherwise it
        // depends on whether that tab is an ActivationEntry.
        return index == -1 || !(entries.getItems().elementAt(index) instanceof ActivationEntry);
    }

    /**
     * @return whether the device was found rooted
     */
    public static boolean isRestricted() {
        // Compares with the detection result value 2 only; any other value counts as not
        // restricted.
        return FlowManager.getInstance().getDetectionResult() == 2;
    }

    /**
     * @return whether the user left the flow with Back
     */
    public static boolean isSuspended() {
        return FlowManager.getInstance().isStopped();
    }

    /**
     * @return whether the terms still have to be accepted
     */
    public static boolean isChecked() {
        return AppContext.getConfiguration().isCheckRequired() && !Registry.getInstance().getInstances().isTermsAccepted();
    }

    /**
     * @return whether an activated instance is selected
     */
    public static boolean isSessionValid() {
        // Depends on the instance Registry reports as selected.
        return Registry.getDeviceInfo().isActivated();
    }

    /**
     * @return whether the password must be typed: the selected instance is protected and the
     *         password is not held
     */
    public static boolean isInputRequired() {
        // Both conditions must hold: an unprotected instance never asks, and neither does a
        // protected one while PasswordHolder has a password.
        return Registry.getDeviceInfo().isEncrypted() && !PasswordHolder.hasPassword();
    }

    public static boolean isCameraAvailable() {
        return FlowManager.getInstance().requiresCamera();
    }

    public static int getInstanceCount() {
        // Counts every stored instance, whether activated or not.
        return Registry.getInstance().getInstances().getItems().size();
    }

    public static boolean hasMultipleInstances() {
        return getInstanceCount() > 1;
    }

    public static boolean hasActivation() {
        // Instances without device info are skipped; the search stops at the first activated one.
        Vector instances = Registry.getInstance().getInstances().getItems();
        for (int i = 0; i < instances.size(); i++) {
            // May return null for an instance with no activation data, hence the null check below.
            DeviceInfo device = Registry.getDeviceInfo((Instance) instances.elementAt(i));
            if (device != null && device.isActivated()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasOtpTokens() {
        Vector tabs = AppContext.getSettings().getTabSet().getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            // Only Token tabs whose isChallenge is true count; other tab types in the set are
            // ignored.
            if (tabs.elementAt(i) instanceof Token && ((Token) tabs.elementAt(i)).isChallenge()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTokenUsable(TokenEntry entry) {
        // Both usability checks depend only on the entry's enabled flag.
        return entry.isEnabled();
    }

    public static boolean isEntryUsable(ActivationEntry entry) {
        return entry.isEnabled();
    }

    // ---- Token rules ----

    public static boolean hasChallenge(Token token) {
        return token.isChallenge();
    }

    /**
     * @return whether the token's application has no data field, so no challenge is passed
     */
    public static boolean isChallengeOptional(Token token) {
        Configuration configuration = Registry.getDeviceInfo().getConfiguration(token.getTypeId());
        // A missing configuration for the token's type id counts as optional too, so tokens of
        // unknown applications pass no challenge.
        return configuration == null || configuration.getFieldCount() == 0;
    }

    /**
     * @return whether the token signs a scanned request
     */
    public static boolean isOnlineRequest(Token token) {
        // The flags "request" and "offline" are independent token properties read through
        // Token.is.
        return token.is("request");
    }

    public static boolean isOffline(Token token) {
        return token.is("offline");
    }

    /**
     * @return whether the token has data fields to type, so its input screen cannot be left out
     */
    public static boolean isSkippable(Token token) {
        // Returns true as soon as one field has type 0, the type that dataFields makes editable; a
        // token without fields gives false.
        FieldSpec[] fields = token.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getType() == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesDevice(DeviceInfo device, int application) {
        Configuration configuration = device.getConfiguration(application);
        // An application matches only when the device has a configuration for it with at least one
        // data field.
        return configuration != null && configuration.getFieldCount() > 0;
    }

    public static boolean supportsChallenge(DeviceInfo device) {
        // The application index comes from the current policy, so the result follows policy
        // changes.
        return matchesDevice(device, AppContext.getSettings().getPolicy().getApplicationIndex());
    }

    public static boolean requiresChallenge(DeviceInfo device) {
        // Only the minimum length of the first data field is checked; a minimum of 0 makes the
        // challenge optional.
        return getMinChallengeLength(device, AppContext.getSettings().getPolicy().getApplicationIndex(), 0) > 0;
    }

    public static int getMinChallengeLength(DeviceInfo device, int application, int index) {
        // Index selects the data field, starting at 0, in the application's length tables.
        return device.getConfiguration(application).getMinLengths()[index];
    }

    public static int getMaxChallengeLength(DeviceInfo device, int application, int index) {
        return device.getConfiguration(application).getMaxLengths()[index];
    }

    public static boolean isKeyValid(DeviceInfo device) {
        // The key counts as valid only when the device is not marked invalid and it has a
        // configuration for the policy's application.
        return !device.isInvalid() && device.getConfiguration(AppContext.getSettings().getPolicy().getApplicationIndex()) != null;
    }

    // ---- Crypto primitives ----

    /**
     * @param algorithm 3 = SHA-256
     */
    public static ProcessResponse hashData(byte algorithm, byte[] data) {
        // Only algorithm 3 is accepted; any other value gives status -4205 with no data.
        if (algorithm != 3) {
            return new ProcessResponse(-4205, null);
        }
        // Null data gives -4201; empty data is hashed normally.
        if (data == null) {
            return new ProcessResponse(-4201, null);
        }
        // Status 0 marks success, and the 32-byte digest is the data.
        return new ProcessResponse(0, sha256(data));
    }

    public static OperationResult encryptData(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return encryptDataWithMode(algorithm, mode, key, iv, data);
    }

    /**
     * AES in CTR mode (algorithm 3, mode 3), with a zero IV when none is given. CTR undoes itself:
     * the same call decrypts.
     */
    public static OperationResult encryptDataWithMode(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        // Any other algorithm or mode gives status -4055.
        if (algorithm != 3 || mode != 3) {
            return new OperationResult(-4055, null);
        }
        // AES accepts only 16-, 24- or 32-byte keys, so other lengths and null inputs give -4051
        // before the cipher is built.
        if (data == null || key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            return new OperationResult(-4051, null);
        }
        try {
            // NoPadding works here because CTR turns AES into a stream cipher, so the output has
            // the same length as the input.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // A null IV becomes 16 zero bytes; an IV of any length other than 16 makes init throw,
            // which gives -4999.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv == null ? new byte[16] : iv));
            return new OperationResult(0, cipher.doFinal(data));
        } catch (Exception e) {
            // Any provider or parameter failure is reported as -4999 rather than thrown.
            return new OperationResult(-4999, null);
        }
    }

    public static String errorMessage(int status) {
        // Appends the status to the InternalError text; for example status -4051 adds " (-4051)".
        return AppContext.getSettings().getError("InternalError").getText() + " (" + status + ")";
    }

    static byte[] sha256(byte[] data) {
        try {
            // SHA-256 is required of every Java platform, so a failure here is treated as a
            // platform error and rethrown unchecked.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            // HMAC-SHA256 always gives 32 bytes; the key may have any length.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] ascii(String text) {
        // Characters outside ASCII are replaced by the charset's substitute byte.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * RFC 4226 dynamic truncation of a MAC to a number of decimal digits, zero-padded.
     */
    static String truncate(byte[] mac, int digits) {
        // The low 4 bits of the last byte give the offset, 0 to 15, so with a 32-byte MAC the four
        // bytes read stay within the array.
        int offset = mac[mac.length - 1] & 0x0F;
        // The top bit of the first byte is cleared, so the 31-bit value is never negative.
        long code = ((mac[offset] & 0x7F) << 24) | ((mac[offset + 1] & 0xFF) << 16) | ((mac[offset + 2] & 0xFF) << 8) | (mac[offset + 3] & 0xFF);
        // Keeps the last digits decimal digits; for example 1234567 with 6 digits gives 234567.
        String otp = Long.toString(code % BigInteger.TEN.pow(digits).longValue());
        // Leading zeros keep the length fixed: a code of 42 with 6 digits becomes "000042".
        while (otp.length() < digits) {
            otp = "0" + otp;
        }
        return otp;
    }

    /**
     * The time-based one-time password of crypto application app at a time step, over the data
     * field values: HMAC-SHA256 of the application byte, the 8-byte step and each value followed
     * by a zero byte.
     */
    static String otp(byte[] secret, int application, long step, String[] dtfs, int digits) {
        // The MAC input is built byte by byte, so the issuer must build the same layout to compute
        // the same OTP.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Only the low 8 bits of the application index are written.
        data.write(application);
        // Writes the step as 8 bytes, most significant first; step 2 gives seven zero bytes and
        // then 02.
        for (int i = 7; i >= 0; i--) {
            data.write((int) (step >>> (8 * i)));
        }
        // A null array adds nothing, so the MAC then covers only the application byte and the
        // step.
        for (int i = 0; dtfs != null && i < dtfs.length; i++) {
            // A null value counts as "", so it still adds its zero terminator; for example {"12"}
            // adds 31 32 00.
            byte[] value = (dtfs[i] == null ? "" : dtfs[i]).getBytes(StandardCharsets.UTF_8);
            data.write(value, 0, value.length);
            data.write(0);
        }
        // The digit count comes from the caller, which passes the application configuration's
        // digits.
        return truncate(hmac(secret, data.toByteArray()), digits);
    }

    /**
     * @return the current time step, shifted to the server's time
     */
    static long timeStep() {
        // The stored time shift is added in seconds before dividing; for example 95 s with a shift
        // of -5 gives (95 - 5) / 30 = step 3.
        return (System.currentTimeMillis() / 1000 + Registry.getInstance().getInstances().getTimeShift()) / TIME_STEP;
    }

    /**
     * @return the device code for a licence key: the 8-digit nonce and 4 check digits
     */
    static String deviceCode(byte[] licenceKey, int nonce) {
        // Zero-pads the nonce to 8 digits: 1234 becomes "00001234".
        String digits = Integer.toString(nonce);
        while (digits.length() < 8) {
            digits = "0" + digits;
        }
        // Appends 4 check digits, HMAC-truncated from the padded digits, so the usual code is 12
        // characters long.
        return digits + truncate(hmac(licenceKey, ascii(digits)), 4);
    }

    /**
     * @return the instance secret the issuer and the device derive from the licence key and the
     *         device code
     */
    static byte[] secret(byte[] licenceKey, String deviceCode) {
        // Only the first 16 bytes of the HMAC are kept, which matches an AES-128-sized secret.
        return Arrays.copyOf(hmac(licenceKey, ascii(deviceCode)), 16);
    }

    /**
     * Encrypts (or decrypts) a key slot with a key derived from the password and the serial.
     */
    static byte[] protect(byte[] slot, String password, String serial) {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        // The password is taken as UTF-8 and the serial as ASCII; the serial salts the key, so the
        // same password gives different keys on different instances.
        byte[] pass = password.getBytes(StandardCharsets.UTF_8);
        input.write(pass, 0, pass.length);
        // The serial's bytes follow the password's bytes with no separator between them.
        byte[] salt = ascii(serial);
        input.write(salt, 0, salt.length);
        // The SHA-256 of password and serial is the 32-byte AES key, with a zero IV in CTR mode,
        // so the same call both encrypts and decrypts; a failed encryption yields null data.
        return encryptDataWithMode((byte) 3, (byte) 3, hashData((byte) 3, input.toByteArray()).getData(), null, slot).getData();
    }

    /**
     * @return the first 4 bytes of the secret's SHA-256, kept to recognise the right password
     */
    static byte[] check(byte[] secret) {
        // The check is taken over the plain secret, so it stays the same when the password
        // changes.
        return Arrays.copyOf(sha256(secret), 4);
    }

    /**
     * @return the device's secret; a protected slot is decrypted with the password, which must
     *         match the stored check
     */
    static byte[] secretOf(DeviceInfo device, String password, StringTable texts) throws ErrorException {
        // An unprotected slot already holds the plain secret, and the password is ignored.
        if (!device.isEncrypted()) {
            return device.getKeyBytes();
        }
        // Decrypting with a wrong password still yields 16 bytes, just the wrong ones, so only the
        // check below can detect it.
        byte[] secret = protect(device.getKeyBytes(), password, device.getSerialNumber());
        // Compares the 4-byte check with the one stored with the device; a mismatch is reported as
        // PasswordWrong.
        if (!Arrays.equals(check(secret), device.getCheck())) {
            throw new ErrorException("PasswordWrong", texts.getError("PasswordWrong").getText());
        }
        return secret;
    }

    /**
     * Computes an OTP with the selected instance. The typed password is used, else the held
     * one; a typed password that works is held for the session.
     */
    static String otpFor(String pin, int application, String[] dtfs, StringTable texts) throws ErrorException {
        DeviceInfo device = Registry.getDeviceInfo();
        // The configuration is looked up first so its digit count is at hand, and a missing one is
        // reported together with non-activation.
        Configuration configuration = device.getConfiguration(application);
        if (!device.isActivated() || configuration == null) {
            throw new ErrorException("ActivationDataMissing", texts.getError("ActivationDataMissing").getText());
        }
        // A typed pin wins; when none is typed, the held password is used.
        String password = isEmpty(pin) ? PasswordHolder.retrievePassword() : pin;
        // Only protected instances need a password; an unprotected one never reaches
        // PasswordEmpty.
        if (device.isEncrypted() && isEmpty(password)) {
            throw new ErrorException("PasswordEmpty", texts.getError("PasswordEmpty").getText());
        }
        // Throws PasswordWrong before anything is held, so a wrong pin never replaces a held
        // password.
        byte[] secret = secretOf(device, password, texts);
        // Only a typed pin that has just unlocked a protected instance is held; the held password
        // is not stored again.
        if (device.isEncrypted() && !isEmpty(pin)) {
            PasswordHolder.storePassword(pin);
        }
        // Uses the current step, so the result changes every TIME_STEP seconds.
        return otp(secret, application, timeStep(), dtfs, configuration.getDigits());
    }

    /**
     * Checks data field values against their application's lengths; the fields are filled in
     * order and hold letters, digits, spaces and ". _ -" only.
     */
    static void checkDataFields(Configuration configuration, String[] dtfs, StringTable texts) throws ErrorException {
        // text stays null unless a message needs its placeholder filled; otherwise the error table
        // text is used.
        String key = null;
        String text = null;
        // The loop stops at the first failing field, so only one error is reported.
        for (int i = 0; dtfs != null && i < dtfs.length && key == null; i++) {
            String value = dtfs[i] == null ? "" : dtfs[i];
            // A null value counts as "", so a required field left empty fails as
            // DataField<n>TooShort, numbered from 1.
            if (value.length() < configuration.getMinLengths()[i]) {
                key = "DataField" + (i + 1) + "TooShort";
            } else if (value.length() > configuration.getMaxLengths()[i]) {
                // Unlike the other cases, this key is read from the message table and its
                // %_MaxLength_% placeholder is filled; for example a maximum of 8 makes the text
                // show 8.
                key = "ChallengeTooLong";
                text = replace(texts.getMessage(key).getText(), "%_MaxLength_%", String.valueOf(configuration.getMaxLengths()[i]));
            } else if (value.length() > 0 && i > 0 && isEmpty(dtfs[i - 1])) {
                // A non-empty field after an empty one fails: {"", "12"} stops at the second
                // field, provided "" passes the first field's minimum.
                key = "DataFieldsNotContiguous";
            } else if (!value.matches("[A-Za-z0-9 ._-]*")) {
                // Allows only ASCII letters, digits, space, dot, underscore and hyphen; ""
                // matches.
                key = "DataFieldsCharactersInvalid";
            }
        }
        if (key != null) {
            // Uses the filled text when one was built, otherwise the error table entry for the
            // key.
            throw new ErrorException(key, text != null ? text : texts.getError(key).getText());
        }
    }

    public static OtpResult createOtpResult(Token token, int application, String pin, String[] dtfs, boolean location) throws ProcessException {
        // The token serves as the text source, and the checks run before otpFor, so invalid fields
        // never reach the password or the secret.
        checkDataFields(Registry.getDeviceInfo().getConfiguration(application), dtfs, token);
        // The first data field value is returned as the challenge, or "" when there are none.
        return new OtpResult(otpFor(pin, application, dtfs, token), dtfs != null && dtfs.length > 0 ? dtfs[0] : "");
    }

    /**
     * @return the OTP over the device key that answers an activation
     */
    public static OtpResult buildOtpResult(String pin, ActivationMessage message, String deviceKey, Policy policy, boolean location) {
        // The device key is the only data field value, so it is both part of the MAC input and the
        // challenge in the result.
        return new OtpResult(otpFor(pin, policy.getApplicationIndex(), new String[] { deviceKey }, policy), deviceKey);
    }

    /**
     * Checks the password against the selected instance, or with first set against the first
     * protected instance, and holds it for the session.
     */
    public static void checkPassword(String password, MessageBundle bundle, boolean first) {
        // Starts from the selected instance; with first set it is replaced by the first protected
        // instance in list order, if there is one.
        DeviceInfo device = Registry.getDeviceInfo();
        Vector instances = Registry.getInstance().getInstances().getItems();
        // With first false the loop does not run.
        for (int i = 0; first && i < instances.size(); i++) {
            DeviceInfo candidate = Registry.getDeviceInfo((Instance) instances.elementAt(i));
            if (candidate != null && candidate.isEncrypted()) {
                device = candidate;
                break;
            }
        }
        // Throws PasswordWrong when the password does not match; for an unprotected instance it
        // returns without any check.
        secretOf(device, password, bundle);
        // Held only after secretOf has returned.
        PasswordHolder.storePassword(password);
    }

    public static void checkPassword(String password, MessageBundle bundle) {
        checkPassword(password, bundle, false);
    }

    /**
     * Changes the selected instance's password: the old one must unlock it, the new one must
     * follow the password rules.
     */
    public static void storeEntry(String oldPassword, String newPassword, String confirmation) {
        // The texts come from the application strings, not from a token or bundle as in the other
        // checks.
        StringResources texts = AppContext.getInstance().getStrings();
        DeviceInfo device = Registry.getDeviceInfo();
        // The order of checks fixes which error is shown first: activation, then the old password,
        // then the new password rules.
        if (!device.isActivated()) {
            throw new ErrorException("ActivationDataMissing", texts.getError("ActivationDataMissing").getText());
        }
        // Only a protected instance needs the old password; an unprotected one accepts an empty
        // value.
        if (device.isEncrypted() && isEmpty(oldPassword)) {
            throw new ErrorException("OldPasswordEmpty", texts.getError("OldPasswordEmpty").getText());
        }
        // Gets the plain secret, failing with PasswordWrong when the old password is wrong.
        byte[] secret = secretOf(device, oldPassword, texts);
        // A new password is always required, even when the instance was unprotected before.
        if (isEmpty(newPassword)) {
            throw new ErrorException("NewPasswordEmpty", texts.getError("NewPasswordEmpty").getText());
        }
        // The character rules apply only when "password.chars" is set.
        if (hasCharacterRules() && !isValidChars(newPassword)) {
            throw new ErrorException("NewPasswordCharactersInvalid", texts.getError("NewPasswordCharactersInvalid").getText());
        }
        // The confirmation is compared only when the configuration asks for it.
        if (isPasswordConfirmationRequired() && !newPassword.equals(confirmation)) {
            throw new ErrorException("ConfirmationPasswordIncorrect", texts.getError("ConfirmationPasswordIncorrect").getText());
        }
        // The serial is read once and used both to salt the new encryption and to rebuild the
        // device info.
        String serial = device.getSerialNumber();
        // Builds new device info with the secret encrypted under the new password and the old
        // sequence number; the check is recomputed from the same secret, so it stays the same.
        FlowManager.getInstance().getSelected().setActivationData(DeviceInfo.build(device.template(),
            protect(secret, newPassword, serial), 2, device.getSequenceNumber(), 1, 0, check(secret), serial));
        // Saves before the held password changes, so the stored data already needs the new
        // password.
        Registry.getInstance().save();
        // Clearing first makes sure the old password is never held next to the new one.
        PasswordHolder.clear();
        PasswordHolder.storePassword(newPassword);
    }

    // ---- Issuer messages ----

    /**
     * @return the curve's domain parameters, built once per session
     */
    static ECDomainParameters domain() {
        // Built once and then reused for every later call in the session, until SessionCache no
        // longer holds it.
        ECDomainParameters domain = (ECDomainParameters) SessionCache.get("domain");
        // Building the parameters only when nothing is cached avoids rebuilding the curve on each
        // verification.
        if (domain == null) {
            X9ECParameters parameters = new KeyFlowFactory().getParameters();
            domain = new ECDomainParameters(parameters);
            SessionCache.put("domain", domain);
        }
        return domain;
    }

    /**
     * Reads a message "T=&lt;type&gt;&amp;K=V&amp;...&amp;SIG=&lt;r||s hex&gt;" into the fields table.
     *
     * @return 0 when it is signed by the issuer, 1 when it is not readable, of another type or
     *         lacks a required field, 2 when the signature fails
     */
    static int readMessage(String text, String type, String[] required, Hashtable fields) {
        // Finds the last "&SIG=" in the trimmed text; its index marks where the signed part ends,
        // and a text without it, or null, is unreadable.
        int end = text == null ? -1 : text.trim().lastIndexOf("&SIG=");
        if (end == -1) {
            return 1;
        }
        // Trimmed again so the index found above lines up with the text used below.
        text = text.trim();
        // Splits into K=V pairs, including the SIG pair itself.
        String[] pairs = split(text, "&");
        for (int i = 0; i < pairs.length; i++) {
            // A pair must contain exactly one "="; a value that contains "=" or a pair without one
            // makes the message unreadable.
            String[] pair = split(pairs[i], "=");
            // The fields table may already hold earlier pairs when this returns 1.
            if (pair.length != 2) {
                return 1;
            }
            // A repeated key keeps its last value.
            fields.put(pair[0], pair[1]);
        }
        // Each required key must be present and non-empty.
        for (int i = 0; i < required.length; i++) {
            if (isEmpty((String) fields.get(required[i]))) {
                return 1;
            }
        }
        byte[] signature;
        try {
            // SIG must be valid hex; otherwise the message is unreadable.
            signature = fromHex((String) fields.get("SIG"));
        } catch (IllegalArgumentException e) {
            return 1;
        }
        // The type must match exactly, and the signature must be 48 bytes: r and s of 24 bytes
        // each.
        if (!type.equals(fields.get("T")) || signature.length != 48) {
            return 1;
        }
        // Verifies only; false is passed to init, so no private key is needed.
        ECDSASigner verifier = new ECDSASigner();
        ECDomainParameters domain = domain();
        try {
            // The issuer's public key is a hex-encoded curve point from the settings; a key that
            // cannot be decoded makes the check fail with status 2 rather than 1.
            verifier.init(false, new ECPublicKeyParameters(domain.getCurve().decodePoint(fromHex(AppContext.getSettings().get("issuer.publicKey"))), domain));
        } catch (IllegalArgumentException e) {
            return 2;
        }
        // The hash covers the trimmed text before "&SIG=", and r and s are read as unsigned
        // big-endian numbers.
        boolean valid = verifier.verifySignature(sha256(text.substring(0, end).getBytes(StandardCharsets.UTF_8)),
            new BigInteger(1, Arrays.copyOfRange(signature, 0, 24)), new BigInteger(1, Arrays.copyOfRange(signature, 24, 48)));
        // 0 only when the signature checks; any mismatch is 2.
        return valid ? 0 : 2;
    }

    /**
     * Reads an activation message: an instance message (type 2) when the selected instance holds
     * a licence, else a licence (type 1).
     *
     * @return status 0 with the message, 1 not readable, 2 bad signature, 3 licence of another
     *         device template, 4 instance message for another serial, 5 for another device code
     */
    public static Response parseResponse(String packet) {
        // The selected instance's device info decides which message type is expected.
        DeviceInfo pending = Registry.getDeviceInfo(FlowManager.getInstance().getSelected());
        // Stage 1 marks an instance that holds a licence and awaits its instance message.
        boolean instance = pending != null && pending.getStage() == 1;
        Hashtable fields = new Hashtable();
        // Instance messages need SN, DC and SEQ; licences need SN and AD.
        int status = readMessage(packet, instance ? "2" : "1", instance ? new String[] { "SN", "DC", "SEQ" } : new String[] { "SN", "AD" }, fields);
        // Type and serial are filled in even for failed reads, but the message is only returned
        // when the status is 0.
        ActivationMessage message = new ActivationMessage();
        message.type = (String) fields.get("T");
        message.serialNumber = (String) fields.get("SN");
        try {
            if (status == 0 && instance) {
                message.deviceCode = (String) fields.get("DC");
                // A non-numeric SEQ throws NumberFormatException, an IllegalArgumentException,
                // which the catch below turns into status 1.
                message.sequence = Integer.parseInt((String) fields.get("SEQ"));
                message.userId = (String) fields.get("UID");
                // The serial must equal the pending instance's serial, or the status becomes 4.
                if (!message.serialNumber.equals(pending.getSerialNumber())) {
                    status = 4;
                } else if (!message.deviceCode.equals(deviceCode(pending.getKeyBytes(), pending.getNonce()))) {
                    // The device code is recomputed from the pending key and nonce, so a message
                    // for another device gets 5.
                    status = 5;
                }
            } else if (status == 0) {
                // Invalid hex in AD throws and is reported as status 1.
                message.data = fromHex((String) fields.get("AD"));
                // A wrong length makes the message unreadable before the template is checked.
                if (message.data.length != DeviceInfo.TEMPLATE_LENGTH) {
                    status = 1;
                } else if (!ActivationChecks.isActivationValid(toHex(message.data))) {
                    // Correct length but rejected by ActivationChecks gives status 3.
                    status = 3;
                }
            }
        } catch (IllegalArgumentException e) {
            // Covers bad hex and bad numbers from either branch.
            status = 1;
        }
        // A message is returned only when every check has passed.
        return new Response(status, status == 0 ? message : null);
    }

    /**
     * @param kind 0 licence, 1 instance message, 2 transaction message
     * @return the error key for a message status
     */
    static String messageError(int status, int kind) {
        // Statuses outside 1 to 5, and 0, get no table lookup; for example status 3 with kind 0
        // gives the GroupIncorrect key.
        String key = status > 0 && status <= 5 ? MESSAGE_ERRORS[kind][status - 1] : null;
        // Null slots fall back too: status 3 with kind 1 gives "InternalError".
        return key == null ? "InternalError" : key;
    }

    public static String buildErrorMessage(Resources resources, int status, byte kind) {
        // The kind byte widens to an int row index; the key's text comes from the given resources.
        return resources.getError(messageError(status, kind)).getText();
    }

    static ErrorException transactionError(int status, StringTable texts) {
        // Always uses the transaction row, kind 2.
        String key = messageError(status, 2);
        return new ErrorException(key, texts.getError(key).getText());
    }

    /**
     * Reads a signed transaction message (type 3): its crypto application (APP), data fields DTF1
     * to DTF8 and optionally the serial number it is meant for (SN).
     *
     * @throws ErrorException with the TransactionMessage error of the failed check
     */
    static Hashtable parseTransaction(String text, StringTable texts) throws ErrorException {
        Hashtable fields = new Hashtable();
        // APP is the only required field, so DTF and SN fields may be absent.
        int status = readMessage(text, "3", new String[] { "APP" }, fields);
        if (status != 0) {
            throw transactionError(status, texts);
        }
        return fields;
    }

    public static Hashtable parseDtfs(String response, int type, Token token, boolean multiple) throws ErrorException {
        Hashtable fields = parseTransaction(response, token);
        // APP must equal the token's type id written in decimal, or status 3 reports the crypto
        // application index.
        if (!String.valueOf(token.getTypeId()).equals(fields.get("APP"))) {
            throw transactionError(3, token);
        }
        // SN is optional, but when present it must match the selected instance's serial, or status
        // 4 is reported.
        if (fields.containsKey("SN") && !fields.get("SN").equals(Registry.getDeviceInfo().getSerialNumber())) {
            throw transactionError(4, token);
        }
        return fields;
    }

    // ---- Issuer server ----

    /**
     * Sends a request to the issuer's server ("server.url").
     *
     * @param body form data to post, or null to get
     * @return the answer
     * @throws ErrorException NetworkNotReachable when the server does not answer, else the error
     *             the server names ("error=&lt;key&gt;") or HttpError
     */
    static String serverRequest(String path, String body, StringTable texts) throws ErrorException {
        String key;
        try {
            // The request URL is the server.url setting, a "/" and the path.
            HttpURLConnection connection = (HttpURLConnection) new URL(AppContext.getSettings().get("server.url") + "/" + path).openConnection();
            // Limits the connection to 5 seconds and each read to 10, so an unresponsive server
            // ends as an IOException and NetworkNotReachable.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // Writing a body turns the request into a POST; with a null body it stays a GET.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Sends the request and waits for the status code.
            int status = connection.getResponseCode();
            // Non-200 answers are read from the error stream, which may be null.
            InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // A null stream reads as an empty answer, which leads to HttpError on a non-200
            // status.
            for (int n = in == null ? -1 : in.read(buffer); n != -1; n = in.read(buffer)) {
                answer.write(buffer, 0, n);
            }
            // Decoded as UTF-8 and trimmed, so a trailing newline from the server does not end up
            // in the result or the error key.
            String text = new String(answer.toByteArray(), StandardCharsets.UTF_8).trim();
            if (status == 200) {
                return text;
            }
            // An answer such as "error=Foo" makes Foo the error key, looked up in the texts below.
            key = text.startsWith("error=") ? text.substring(6) : "HttpError";
        } catch (IOException e) {
            // Any IOException, including timeouts, counts as the network being unreachable.
            key = "NetworkNotReachable";
        }
        // Reached only on failure; the error's text comes from the given texts under the chosen
        // key.
        throw new ErrorException(key, texts.getError(key).getText());
    }

    // ---- Screens ----

    static Screen screen(int id) {
        // Every screen title is looked up as "screen.<id>", falling back to the key itself.
        return new Screen(id, text("screen." + id));
    }

    static void field(Screen screen, int code, String value) {
        // Field labels come from "field.<code>", with the same fallback.
        screen.addField(code, text("field." + code), value);
    }

    static void command(Screen screen, int code) {
        // Command labels come from "command.<code>".
        screen.addCommand(code, text("command." + code));
    }

    /**
     * @return a screen with the given fields (empty) and commands
     */
    static Screen form(int id, int[] fields, int[] commands) {
        // Fields are added before commands, each field starting empty.
        Screen screen = screen(id);
        for (int i = 0; i < fields.length; i++) {
            field(screen, fields[i], "");
        }
        for (int i = 0; i < commands.length; i++) {
            command(screen, commands[i]);
        }
        return screen;
    }

    /**
     * Adds a keyed line: the key's label text and the value.
     */
    static void line(Screen screen, String key, String value) {
        // The label's key is the plain key, holding its caption.
        screen.addLabel(key, AppContext.getInstance().getStrings().getLabel(key).getText());
        // The value is added under "dynamic_" plus the key, so the caption and the value can be
        // told apart.
        screen.addLabel("dynamic_" + key, value);
    }

    /**
     * Adds one field per data field of the token's application; typed ones are editable, the
     * values of the others are shown.
     */
    static void dataFields(Screen screen, Token token, String[] dtfs) {
        FieldSpec[] fields = token.getFields();
        for (int i = 0; i < fields.length; i++) {
            // Values beyond the given array, or in a null array, count as null.
            String value = dtfs != null && i < dtfs.length ? dtfs[i] : null;
            // Type 0 fields are editable and take codes 100 and up, so dataValues can read them
            // back by position.
            if (fields[i].getType() == 0) {
                field(screen, 100 + i, value);
            } else if (value != null) {
                // Fields of other types appear only as read-only labels, and only when they have a
                // value.
                screen.addLabel(null, text("field." + (100 + i)) + ": " + value);
            }
        }
    }

    /**
     * @return an input screen: the password when it must be typed, one data field per field of
     *         the application (none for null), OK and Cancel
     */
    static Screen inputScreen(int id, Configuration configuration) {
        Screen input = screen(id);
        // The password field, code 2, appears only while isInputRequired holds.
        if (isInputRequired()) {
            field(input, 2, "");
        }
        // A null configuration adds no data fields.
        for (int i = 0; configuration != null && i < configuration.getFieldCount(); i++) {
            field(input, 100 + i, "");
        }
        // Commands 17 and 0 are added in that order, after all fields.
        command(input, 17);
        command(input, 0);
        return input;
    }

    /**
     * @return the values typed in the data fields of an input screen
     */
    static String[] dataValues(Navigator screen, Configuration configuration) {
        // The array's size follows the configuration, not the screen, so fields the screen lacks
        // are read with getFieldValue too.
        String[] dtfs = new String[configuration == null ? 0 : configuration.getFieldCount()];
        for (int i = 0; i < dtfs.length; i++) {
            dtfs[i] = screen.getFieldValue(100 + i);
        }
        return dtfs;
    }

    /**
     * Makes the step current for the selected instance (else the active one) and starts it.
     */
    static void handOver(SetupStep step) {
        // When no instance is selected, the active instance is selected first, so the step has one
        // to work on.
        if (FlowManager.getInstance().getSelected() == null) {
            FlowManager.getInstance().setSelected(Registry.getInstance().getActiveInstance());
        }
        // The step becomes the current state before start runs.
        FlowManager.getInstance().setState(step);
        step.start();
    }

    public static Screen mainScreen() {
        Screen main = screen(1);
        DeviceInfo device = Registry.getDeviceInfo();
        // The serial line is shown only for an activated instance.
        if (device.isActivated()) {
            line(main, "SerialNumber", device.getSerialNumber());
        }
        Vector tabs = AppContext.getInstance().getTokenSource().getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            ItemEntry tab = (ItemEntry) tabs.elementAt(i);
            // Command 100+i uses the tab's position in the list, so a handler can find the tab
            // again by subtracting 100.
            if (tab instanceof Token && tab.isEnabled()) {
                // Uses the tab's title, or its name when it has none.
                main.addCommand(100 + i, tab.get("title", tab.getName()));
            }
            if (!isEmpty(tab.get("help"))) {
                // Help commands take codes 600+i, and every tab that has help gets one, token or
                // not.
                main.addCommand(600 + i, text("command.600") + " " + tab.get("title", tab.getName()));
            }
        }
        // The command appears only when an entry is selected, that is when the selected index is
        // not -1.
        if (AppContext.getConfiguration().getEntries().getSelectedIndex() != -1) {
            command(main, 8);
        }
        if (isSecureMessagingEnabled()) {
            command(main, 28);
        }
        if (isMultiInstance()) {
            command(main, 20);
        }
        command(main, 9);
        command(main, 0);
        return main;
    }

    /**
     * @return the secure channel's scan screen, where instance selection starts
     */
    public static Screen buildSecureChannelScreen() {
        return scanScreen(40);
    }

    public static Screen homeScreen() {
        // Commands 700+i follow in the order of the locale's entries.
        Screen home = form(2, new int[0], new int[] { 11, 12, 13, 14, 15, 16, 19, 26, 27, 400, 800 });
        Vector help = AppContext.getConfiguration().getLocale().getEntries();
        for (int i = 0; i < help.size(); i++) {
            // Each entry's title becomes its command label.
            home.addCommand(700 + i, ((ItemEntry) help.elementAt(i)).get("title"));
        }
        command(home, 0);
        return home;
    }

    public static Screen changePasswordScreen() {
        // Field 14 is added only when the configuration asks for a confirmation.
        return form(3, isPasswordConfirmationRequired() ? new int[] { 0, 1, 14 } : new int[] { 0, 1 }, new int[] { 17, 0 });
    }

    /**
     * @return the rows of an instance: serial, sequence, user and applications
     */
    public static Object instanceItem(Instance instance) {
        DeviceInfo device = Registry.getDeviceInfo(instance);
        Vector rows = new Vector();
        rows.addElement(new String[] { "InstanceList", instance.getName() });
        if (device != null) {
            rows.addElement(new String[] { "SerialNumber", device.getSerialNumber() });
            rows.addElement(new String[] { "RegistrationIdentifier", String.valueOf(device.getSequenceNumber()) });
            // Applications are read from index 0 until the first missing one, so a gap hides every
            // later application.
            for (int i = 0; device.getConfiguration(i) != null; i++) {
                Configuration application = device.getConfiguration(i);
                // Rows are numbered from 1, and the text fills the %_Digits_% and %_Fields_%
                // placeholders; for example 6 digits and 2 fields.
                rows.addElement(new String[] { "ApplicationCounter" + (i + 1),
                    replace(replace(text("label.Application"), "%_Digits_%", String.valueOf(application.getDigits())), "%_Fields_%", String.valueOf(application.getFieldCount())) });
            }
        }
        // The user identifier row appears only when the identifier is set.
        if (!isEmpty(instance.getIdentifier())) {
            rows.addElement(new String[] { "UserIdentifier", instance.getIdentifier() });
        }
        return rows;
    }

    public static Object defaultItem() {
        Instance selected = FlowManager.getInstance().getSelected();
        // The cast relies on instanceItem returning a Vector; with no selected instance only the
        // build row is listed.
        Vector rows = selected == null ? new Vector() : (Vector) instanceItem(selected);
        // The build row is always added, as the last row.
        rows.addElement(new String[] { "Build", FlowManager.getVersion() });
        return rows;
    }

    public static Screen deviceInfoScreen(Vector items) {
        Screen list = screen(4);
        for (int i = 0; i < items.size(); i++) {
            // Each item must be a Vector of two-element String rows, as instanceItem and
            // defaultItem build them.
            Vector rows = (Vector) items.elementAt(i);
            for (int j = 0; j < rows.size(); j++) {
                String[] row = (String[]) rows.elementAt(j);
                line(list, row[0], row[1]);
            }
        }
        command(list, 17);
        return list;
    }

    public static Screen termsScreen() {
        Screen terms = screen(5);
        // The terms text comes from the "Terms" message.
        terms.setText(AppContext.getInstance().getStrings().getMessage("Terms").getText());
        command(terms, 17);
        command(terms, 0);
        return terms;
    }

    public static Screen providerInfoScreen() {
        Screen provider = screen(13);
        provider.addLabel("ProviderInfo", AppContext.getInstance().getStrings().getLabel("ProviderInfo").getText());
        command(provider, 17);
        return provider;
    }

    public static Screen manualTimeScreen() {
        Screen time = screen(22);
        long now = System.currentTimeMillis();
        line(time, "PhoneGMTTime", new Date(now).toGMTString());
        line(time, "ClientServerTimeShift", String.valueOf(Registry.getInstance().getInstances().getTimeShift()));
        // Field 10 holds the shifted current time in milliseconds, since the shift is in seconds;
        // for example a shift of 30 adds 30000 ms.
        field(time, 10, String.valueOf(now + 1000 * Registry.getInstance().getInstances().getTimeShift()));
        command(time, 17);
        command(time, 0);
        return time;
    }

    public static Screen languageScreen() {
        Screen languages = screen(31);
        languages.addLabel("LanguageList", AppContext.getInstance().getStrings().getLabel("LanguageList").getText());
        String[][] rows = AppContext.getStorage().getRows();
        for (int i = 0; i < rows.length; i++) {
            // Each storage row gives a command 400+i labelled with its second column.
            languages.addCommand(400 + i, rows[i][1]);
        }
        command(languages, 0);
        return languages;
    }

    public static Screen listScreen() {
        Screen list = screen(29);
        Vector instances = Registry.getInstance().getInstances().getItems();
        for (int i = 0; i < instances.size(); i++) {
            // Command 300+i is the instance at index i.
            list.addCommand(300 + i, ((Instance) instances.elementAt(i)).getName());
        }
        command(list, 25);
        if (isMultiInstance()) {
            command(list, 20);
        }
        // Command 21 is offered only when at least one instance exists.
        if (!instances.isEmpty()) {
            command(list, 21);
        }
        command(list, 0);
        return list;
    }

    public static Screen buildInstanceNameScreen() {
        Screen rename = form(30, new int[0], new int[] { 17, 0 });
        // The rename field, code 13, starts with the current name, so a selected instance is
        // needed.
        field(rename, 13, FlowManager.getInstance().getSelected().getName());
        return rename;
    }

    public static Screen buildActivationScreen() {
        Screen select = screen(20);
        if (isOnlineActivationEnabled()) {
            command(select, 1);
        }
        if (isOfflineActivationEnabled()) {
            command(select, 2);
        }
        command(select, 3);
        // Command 4 is added only when multi-device is on and the current state is an
        // ActivationState.
        if (isMultiDevice() && FlowManager.getInstance().getState() instanceof ActivationState) {
            command(select, 4);
        }
        if (!isEmpty(AppContext.getInstance().getTarget())) {
            command(select, 24);
        }
        Vector help = AppContext.getConfiguration().getLocale().getEntries();
        for (int i = 0; i < help.size(); i++) {
            // Help commands use codes 500+i here, unlike 700+i on the home screen.
            select.addCommand(500 + i, ((ItemEntry) help.elementAt(i)).get("title"));
        }
        command(select, 0);
        return select;
    }

    /**
     * @return a scan screen: the scanned data (field 12) and its format (field 15)
     */
    static Screen scanScreen(int id) {
        Screen scan = form(id, new int[] { 12 }, new int[] { 17, 0 });
        // The format field, code 15, starts at "0" and is added after the scan field.
        field(scan, 15, "0");
        return scan;
    }

    public static Screen buildLicenseScanScreen() {
        Screen scan = scanScreen(36);
        scan.addLabel("MultiDeviceLicenseActivationScanImageMessage", AppContext.getInstance().getStrings().getLabel("MultiDeviceLicenseActivationScanImageMessage").getText());
        return scan;
    }

    public static Screen buildSuccessScreen(String deviceCode) {
        Screen success = form(37, new int[0], new int[] { 17, 0 });
        line(success, "DeviceCode", deviceCode);
        success.addLabel("MultiDeviceLicenseActivationSuccess", AppContext.getInstance().getStrings().getLabel("MultiDeviceLicenseActivationSuccess").getText());
        return success;
    }

    public static Screen buildInstanceScanScreen() {
        return scanScreen(38);
    }

    public static Screen buildInstancePasswordScreen() {
        // The confirmation field, code 14, appears only when the strings ask for secure input and
        // name entry is not skipped.
        boolean confirm = AppContext.getInstance().getStrings().isSecureInput() && !isSkipNameEntry();
        return form(39, confirm ? new int[] { 2, 14 } : new int[] { 2 }, new int[] { 17, 0 });
    }

    /**
     * @return the input screen of a token: the password when it must be typed, and the data fields
     */
    public static Screen buildDtfsScreen(Token token, String[] dtfs) {
        Screen input = screen(6);
        // Password first, then the token's data fields, matching the order in inputScreen.
        if (isInputRequired()) {
            field(input, 2, "");
        }
        // Values given in dtfs fill the editable fields or show as labels.
        dataFields(input, token, dtfs);
        command(input, 17);
        command(input, 9);
        command(input, 0);
        return input;
    }

    public static Screen buildResponse(Token token, OtpResult result) {
        Screen response = screen(17);
        line(response, "ResultResponse", result.getOtp());
        if (!isEmpty(result.getChallenge())) {
            line(response, "ResultHostCode", result.getChallenge());
        }
        response.addLabel("ResultRemainingTime", AppContext.getInstance().getStrings().getLabel("ResultRemainingTime").getText()
            + " " + FlowManager.getInstance().getRemainingTime());
        command(response, 17);
        // Command 10 is added only when the token's challenge info stores the response.
        if (token.getChallengeInfo().storesResponse()) {
            command(response, 10);
        }
        command(response, 9);
        return response;
    }

    public static RequestBuilder createRequest(int tokenId) {
        // tokenId is an index into the token source's tabs, the same positions mainScreen uses.
        RequestBuilder request = new RequestBuilder(((ItemEntry) AppContext.getInstance().getTokenSource().getTabs().elementAt(tokenId)).getName());
        field(request, 12, "");
        field(request, 15, "0");
        command(request, 17);
        command(request, 0);
        return request;
    }

    public static Screen entryScreen(ItemEntry entry, int id) {
        Screen page = screen(id);
        page.addLabel("dynamic_Title", entry.get("title", entry.getName()));
        // Without help text, the template's text is shown.
        page.addLabel("dynamic_FreeText", entry.get("help", entry.getTemplate().getText()));
        command(page, 17);
        return page;
    }

    public static Screen firstRunScreen() {
        StringResources strings = AppContext.getInstance().getStrings();
        // The labels and buttons come from the application strings, and the buttons map to codes
        // 17 and 0.
        Dialog enable = new Dialog(strings.getLabel("EnableMessage").getText());
        enable.addButton(strings.getButton("OK").getText(), 17);
        enable.addButton(strings.getButton("Cancel").getText(), 0);
        return enable;
    }

    public static Screen deactivationScreen() {
        MessageBundle bundle = AppContext.getConfiguration().getLocale();
        // Its texts come from the locale bundle instead of the application strings.
        ChoiceDialog dialog = new ChoiceDialog(bundle.getTemplate("DeactivationMessage").getText());
        dialog.addChoice(bundle.getLabel("Yes").getText(), 17);
        dialog.addChoice(bundle.getLabel("No").getText(), 0);
        return dialog;
    }

    /**
     * @return the password prompt (screen 46)
     */
    public static Screen passwordScreen() {
        return form(46, new int[] { 2 }, new int[] { 17, 0 });
    }

    public static Screen buildErrorScreen(ErrorException error, boolean permission) {
        return new ErrorScreen(error);
    }
}
