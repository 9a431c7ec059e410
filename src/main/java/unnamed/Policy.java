/*
 * Reads its values through StringTable, so each key is tried as "policy." plus the key, then bare,
 * then falls back to the default. A non-numeric "app" makes getApplicationIndex throw
 * NumberFormatException.
 */
package unnamed;

import java.util.Properties;

/**
 * The issuer's activation policy, under "policy.".
 */
public class Policy extends StringTable {

    public Policy(Properties properties) {
        super(properties, "policy.");
    }

    public final int getApplicationIndex() {
        return getInt("app", 0);
    }

    public final String getDeviceKey() {
        return get("deviceKey", "");
    }

    public final boolean isActivationEnabled() {
        return is("activation");
    }

    public final boolean isAllowedNew() {
        return is("allowNew");
    }

    /**
     * No trial is granted.
     */
    public final boolean isTrialOk() {
        return false;
    }
}
