package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * A view of activation data, of the device template (static vector) or of a diversifier.
 * Layout: version (1), flags (bit 0 password required, bit 1 alphanumeric codes), group, number
 * of crypto applications, 16-byte key slot, 4-byte issuer id; activation data go on with stage
 * (1 licence received, 2 activated), sequence number, protection (1 = key slot encrypted with the
 * password), 4-byte device nonce, 4-byte key check and the serial number in ASCII.
 */
public class DeviceInfo {
    static final int TEMPLATE_LENGTH = 24;
    private static final int SERIAL = 35;

    private final byte[] data;

    public DeviceInfo(byte[] data) {
        this.data = data;
    }

    /**
     * Builds activation data from the template's first 24 bytes with the given key slot.
     */
    static byte[] build(byte[] template, byte[] key, int stage, int sequence, int protection, int nonce, byte[] check, String serial) {
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[SERIAL + serialBytes.length];
        System.arraycopy(template, 0, data, 0, TEMPLATE_LENGTH);
        System.arraycopy(key, 0, data, 4, 16);
        data[24] = (byte) stage;
        data[25] = (byte) sequence;
        data[26] = (byte) protection;
        for (int i = 0; i < 4; i++) {
            data[27 + i] = (byte) (nonce >>> (24 - 8 * i));
        }
        System.arraycopy(check, 0, data, 31, 4);
        System.arraycopy(serialBytes, 0, data, SERIAL, serialBytes.length);
        return data;
    }

    public final boolean isInvalid() {
        return data == null || data.length < TEMPLATE_LENGTH || data[0] != 1;
    }

    public final boolean isAvailable() {
        return isInvalid();
    }

    final int getStage() {
        return data.length > 24 ? data[24] : 0;
    }

    public final boolean isActivated() {
        return !isInvalid() && getStage() == 2;
    }

    public final boolean isActive() {
        return isActivated();
    }

    public final boolean isReady() {
        return isActivated();
    }

    public final String getSerialNumber() {
        return data == null || data.length <= SERIAL ? "" : new String(data, SERIAL, data.length - SERIAL, StandardCharsets.US_ASCII);
    }

    public final String getSerial() {
        return getSerialNumber();
    }

    public final int getSequenceNumber() {
        return data.length > 25 ? data[25] & 0xFF : 0;
    }

    public final byte[] getKeyBytes() {
        return copy(4, 16);
    }

    final int getNonce() {
        int nonce = 0;
        for (int i = 0; i < 4; i++) {
            nonce = (nonce << 8) | (data[27 + i] & 0xFF);
        }
        return nonce;
    }

    final byte[] getCheck() {
        return copy(31, 4);
    }

    /**
     * @return the first 24 bytes with the key slot zeroed: the template the data were made from
     */
    final byte[] template() {
        byte[] template = copy(0, TEMPLATE_LENGTH);
        for (int i = 4; i < 20; i++) {
            template[i] = 0;
        }
        return template;
    }

    public final boolean requiresPassword() {
        return (data[1] & 1) != 0;
    }

    public final boolean usesAlphanumericCodes() {
        return (data[1] & 2) != 0;
    }

    public final boolean isEncrypted() {
        return data.length > 26 && data[26] == 1;
    }

    public final boolean isPasswordSet() {
        return isEncrypted();
    }

    /**
     * @return the configuration of crypto application i, or null when the device has no such
     *         application
     */
    public final Configuration getConfiguration(int index) {
        if (isInvalid() || index < 0 || index >= (data[3] & 0xFF)) {
            return null;
        }
        return AppContext.getInstance().getApplication(index);
    }

    private byte[] copy(int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }
}
