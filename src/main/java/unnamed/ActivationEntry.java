package unnamed;

import java.util.Properties;

/**
 * The transaction data signing tab.
 */
public class ActivationEntry extends ItemEntry {

    public ActivationEntry(Properties properties, String name) {
        super(properties, "tab", name);
    }
}
