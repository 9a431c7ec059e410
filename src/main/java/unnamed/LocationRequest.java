package unnamed;

import java.util.Properties;
import java.util.Vector;

/**
 * What a location fetch asks for, under "location.".
 */
public class LocationRequest extends StringTable {

    public LocationRequest(Properties properties) {
        super(properties, "location.");
    }

    public final boolean isRequired() {
        return is("required");
    }

    /**
     * @return the longest age of a known location, in seconds
     */
    public final int getTime() {
        return getInt("time", 60);
    }

    /**
     * @return how long to wait for a fix, in seconds
     */
    public final int getWait() {
        return getInt("wait", 10);
    }

    /**
     * @return the location providers to ask
     */
    public final Vector getCapabilities() {
        return list("capabilities");
    }
}
