package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.util.BigIntegers;

/**
 * Activation steps: reading an offline activation code, the two steps of a multi-device
 * activation, and storing an activated instance.
 */
public final class ActivationHelper extends ActivationChecks {

    private ActivationHelper() {
    }

    public static boolean isAsciiPrintable(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < 0x20 || value.charAt(i) > 0x7E) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the two check digits that end an activation code
     */
    static String checkDigits(byte[] licenceKey, String serial) {
        return Utils.truncate(Utils.hmac(licenceKey, Utils.ascii(serial)), 2);
    }

    /**
     * Reads an offline activation code: the licence key (32 hex characters for a device with
     * alphanumeric codes, else 39 digits) and two check digits.
     *
     * @return the device template with the licence key in its key slot
     */
    static byte[] readActivationCode(String code, String serial, StringTable texts) throws ErrorException {
        byte[] template = Utils.fromHex(AppContext.getSettings().getDiversifierHex());
        boolean alphanumeric = new DeviceInfo(template).usesAlphanumericCodes();
        String key = null;
        if (Utils.isEmpty(code)) {
            key = "ActivationCodeEmpty";
        } else if (code.length() != (alphanumeric ? 34 : 41)) {
            key = "ActivationCodeIncorrectLength";
        } else if (!code.matches(alphanumeric ? "[0-9A-Fa-f]{32}[0-9]{2}" : "[0-9]+")
            || (!alphanumeric && new BigInteger(code.substring(0, 39)).bitLength() > 128)) {
            key = "ActivationCodeIncorrectFormat";
        }
        if (key != null) {
            throw new ErrorException(key, texts.getError(key).getText());
        }
        int split = code.length() - 2;
        byte[] licenceKey = alphanumeric ? Utils.fromHex(code.substring(0, split)) : BigIntegers.asUnsignedByteArray(16, new BigInteger(code.substring(0, split)));
        if (!checkDigits(licenceKey, serial).equals(code.substring(split))) {
            throw new ErrorException("ActivationCodeInvalid", texts.getError("ActivationCodeInvalid").getText());
        }
        System.arraycopy(licenceKey, 0, template, 4, 16);
        return template;
    }

    /**
     * Keeps the licence in the selected instance with a new device nonce.
     *
     * @return the device code the user gives the issuer
     */
    public static String generateOtp(ActivationMessage message) {
        int nonce = new SecureRandom().nextInt(100000000);
        DeviceInfo licence = new DeviceInfo(message.data);
        FlowManager.getInstance().getSelected().setActivationData(
            DeviceInfo.build(message.data, licence.getKeyBytes(), 1, 0, 0, nonce, new byte[4], message.serialNumber));
        Registry.getInstance().save();
        return Utils.deviceCode(licence.getKeyBytes(), nonce);
    }

    /**
     * Activates the selected instance from the issuer's instance message: its secret is derived
     * from the licence key and the device code.
     */
    public static void authenticateBiometric(ActivationMessage message, String pin1, String pin2) throws ProcessException {
        DeviceInfo licence = Registry.getDeviceInfo();
        activate(licence.template(), Utils.secret(licence.getKeyBytes(), message.deviceCode), message.serialNumber, message.sequence,
            message.userId, pin1, pin2);
    }

    /**
     * Activates the selected instance after checking the password rules. A given password
     * encrypts the secret.
     */
    static void activate(byte[] template, byte[] secret, String serial, int sequence, String userId, String pin1, String pin2) throws ErrorException {
        validatePassword(new DeviceInfo(template), pin1, pin2, AppContext.getInstance().getStrings());
        boolean protect = !Utils.isEmpty(pin1);
        saveActivationData(DeviceInfo.build(template, protect ? Utils.protect(secret, pin1, serial) : secret, 2, sequence, protect ? 1 : 0, 0,
            Utils.check(secret), serial), pin1);
        if (!Utils.isEmpty(userId)) {
            FlowManager.getInstance().getSelected().setIdentifier(userId);
            Registry.getInstance().save();
        }
    }
}
