package unnamed;

import java.util.Properties;

/**
 * The settings of a token tab.
 */
public class TokenSettings extends ItemEntry {

    public TokenSettings(Properties properties, String name) {
        super(properties, "tab", name);
    }
}
