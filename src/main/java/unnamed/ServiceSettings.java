package unnamed;

import java.util.Properties;

/**
 * Session settings: idle monitoring, suspension and location.
 */
public class ServiceSettings extends StringTable {

    public ServiceSettings(Properties properties) {
        super(properties, "");
    }

    public final LocationRequest getLocationRequest() {
        return new LocationRequest(properties);
    }

    public final ServiceSettings getMonitoring() {
        return this;
    }

    public final int getTimeout() {
        return getInt("monitoring.timeout", 120);
    }

    public final boolean isEnabled() {
        return is("monitoring.enabled");
    }

    /**
     * @return whether the device template differs from the one the registry was last saved with
     */
    public final boolean hasChanged() {
        return !get("activation.sv", "").equals(Registry.getInstance().getSavedTemplate());
    }

    public final boolean isSuspendable() {
        return is("service.suspendable");
    }
}
