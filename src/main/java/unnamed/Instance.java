/*
 * Holds one registry instance: its name, activation data, identifier, transaction signing policy
 * and status flags. store writes every field as text properties under a caller-given prefix, and
 * load reads them back from the same prefix. Activation data travel as hex, and booleans travel as
 * "true" or "false". A missing key loads as null or false, except policy, which loads as LATER,
 * and nameEditable, which loads as true.
 */
package unnamed;

import java.util.Properties;

/**
 * One activated (or pending) token instance of the registry.
 */
public class Instance {
    private String name;
    private byte[] activationData;
    private String identifier;
    /**
     * LATER is also what load falls back to when no policy was stored.
     */
    private String policy = "LATER";
    private boolean marked;
    private boolean verified;
    /**
     * Starts true, and load keeps it true unless the stored value is exactly "false".
     */
    private boolean nameEditable = true;
    private boolean isNew;
    private boolean pending;
    private boolean activated;

    public Instance() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getActivationData() {
        return activationData;
    }

    public void setActivationData(byte[] activationData) {
        this.activationData = activationData;
    }

    /**
     * @return the device template the instance was activated with, or null without activation data
     */
    public byte[] getSerialBytes() {
        // Example: 40 bytes of activation data give their first 24 bytes with bytes 4 to 19 (the
        // key slot) zeroed. Data shorter than 24 bytes make the copy throw
        // ArrayIndexOutOfBoundsException.
        return activationData == null ? null : new DeviceInfo(activationData).template();
    }

    public byte[] getDiversifier() {
        return getSerialBytes();
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the transaction signing choice: LATER, ALWAYS or NEVER
     */
    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isNameEditable() {
        return nameEditable;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * @return whether this is the first instance of the registry
     */
    public boolean isDefault() {
        // indexOf matches with equals, which Instance leaves as identity, so this is true only for
        // the very object at index 0; an instance not in the registry gives -1 and false.
        return Registry.getInstance().getInstances().getItems().indexOf(this) == 0;
    }

    final void store(Properties file, String prefix) {
        // Null fields are skipped, so load reads them back as null.
        if (name != null) {
            file.setProperty(prefix + "name", name);
        }
        if (activationData != null) {
            file.setProperty(prefix + "ad", Utils.toHex(activationData));
        }
        if (identifier != null) {
            file.setProperty(prefix + "identifier", identifier);
        }
        // Policy and every flag are always written, so load never needs their defaults for data
        // saved here.
        file.setProperty(prefix + "policy", policy);
        file.setProperty(prefix + "marked", String.valueOf(marked));
        file.setProperty(prefix + "verified", String.valueOf(verified));
        file.setProperty(prefix + "nameEditable", String.valueOf(nameEditable));
        file.setProperty(prefix + "new", String.valueOf(isNew));
        file.setProperty(prefix + "pending", String.valueOf(pending));
        file.setProperty(prefix + "activated", String.valueOf(activated));
    }

    final void load(Properties file, String prefix) {
        // Every field is overwritten, so a key absent from the file clears what this object held
        // before.
        name = file.getProperty(prefix + "name");
        String data = file.getProperty(prefix + "ad");
        activationData = data == null ? null : Utils.fromHex(data);
        identifier = file.getProperty(prefix + "identifier");
        policy = file.getProperty(prefix + "policy", "LATER");
        // Any value other than "true", including a missing key, gives false.
        marked = "true".equals(file.getProperty(prefix + "marked"));
        verified = "true".equals(file.getProperty(prefix + "verified"));
        nameEditable = !"false".equals(file.getProperty(prefix + "nameEditable"));
        isNew = "true".equals(file.getProperty(prefix + "new"));
        pending = "true".equals(file.getProperty(prefix + "pending"));
        activated = "true".equals(file.getProperty(prefix + "activated"));
    }
}
