package unnamed;

import java.util.Properties;

/**
 * The application configuration (prefix "") and, with prefix "app.&lt;i&gt;.", the configuration of
 * crypto application i: its data fields, their lengths and the OTP digits.
 */
public class Configuration extends AppSettings {

    public Configuration(Properties properties, String prefix) {
        super(properties, prefix);
    }

    public final Configuration getApplication() {
        return this;
    }

    /**
     * @return whether the terms must be accepted before use
     */
    public final boolean isCheckRequired() {
        return is("eula.required");
    }

    public final DeviceData getDeviceData() {
        return new DeviceData(properties);
    }

    public final EntryList getEntries() {
        return AppContext.getInstance().getTokenSource();
    }

    public final MessageBundle getLocale() {
        return new MessageBundle(properties);
    }

    public final SecurityPolicy getPolicy() {
        return AppContext.getInstance().getPolicy();
    }

    public final ServiceSettings getSettings() {
        return new ServiceSettings(properties);
    }

    public final int getFieldCount() {
        return getInt("fields", 0);
    }

    public final byte getDtfCount() {
        return (byte) getFieldCount();
    }

    public final int[] getMinLengths() {
        return ints("min");
    }

    public final int[] getMaxLengths() {
        return ints("max");
    }

    public final int getDigits() {
        return getInt("digits", 8);
    }
}
