package unnamed;

import java.util.Properties;

/**
 * A token: an action that computes a one-time password with crypto application "app" (a
 * challenge token), or a plain message or link.
 */
public class Token extends TokenEntry {
    private final int id;

    public Token(Properties properties, String name, int id) {
        super(properties, name);
        this.id = id;
    }

    /**
     * @return the token's position in the tab list
     */
    public final int getId() {
        return id;
    }

    public final int getTypeId() {
        return getApplicationIndex();
    }

    public final int getApplicationIndex() {
        return getInt("app", 0);
    }

    public final boolean isChallenge() {
        return is("challenge");
    }

    public final boolean isLocal() {
        return !"false".equals(get("local"));
    }

    public final boolean isOnlineOnly() {
        return is("online");
    }

    public final boolean requiresLocation() {
        return is("location");
    }

    /**
     * @return one field per data field of the token's crypto application
     */
    public final FieldSpec[] getFields() {
        FieldSpec[] fields = new FieldSpec[new Configuration(properties, "app." + getTypeId() + ".").getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new FieldSpec(properties, "tab." + getName() + ".field." + i + ".");
        }
        return fields;
    }

    public final String getPayload() {
        return get("payload");
    }

    public final String getSignature() {
        return get("signature");
    }

    public final Token getSettings() {
        return this;
    }

    public final Token getChallengeInfo() {
        return this;
    }

    /**
     * @return whether the OTP is shown on the result screen rather than sent in the message
     */
    public final boolean needsResponse() {
        return is("response");
    }

    public final boolean storesResponse() {
        return is("store");
    }

    public final boolean hasInternalValidation() {
        return is("validation");
    }
}
