package unnamed;

import java.util.Properties;

/**
 * User interface texts and the password input rule.
 */
public class StringResources extends StringTable {

    public StringResources(Properties properties) {
        super(properties, "");
    }

    /**
     * @return whether a new password is typed twice
     */
    public final boolean isSecureInput() {
        return is("password.confirm");
    }
}
