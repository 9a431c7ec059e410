package unnamed;

import java.util.Properties;

/**
 * A tab that runs a token.
 */
public class TokenEntry extends TokenSettings {

    public TokenEntry(Properties properties, String name) {
        super(properties, name);
    }

    public final String getToken() {
        return getName();
    }
}
