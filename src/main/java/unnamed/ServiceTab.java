package unnamed;

import java.util.Properties;

/**
 * A tab that only opens a link, such as a phone number.
 */
public class ServiceTab extends ItemEntry {

    public ServiceTab(Properties properties, String name) {
        super(properties, "tab", name);
    }

    public final ServiceTab getLink() {
        return this;
    }
}
