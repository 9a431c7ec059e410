package unnamed;

/**
 * A signed activation message of the issuer: a licence (type 1: serial number and activation data)
 * or an instance message (type 2: serial number, device code, sequence number and user id).
 */
public class ActivationMessage {
    public String type;
    public String serialNumber;
    public byte[] data;
    public String deviceCode;
    public int sequence;
    public String userId;
}
