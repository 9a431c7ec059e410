package unnamed;

import java.util.Properties;

/**
 * The device template (static vector) that activation data must match.
 */
public class DeviceData extends StringTable {

    public DeviceData(Properties properties) {
        super(properties, "");
    }

    public final String getKey() {
        return get("activation.sv");
    }

    public final Resources getResources() {
        return AppContext.getInstance().getResources();
    }
}
