package unnamed;

import java.util.Properties;

/**
 * Product texts and the replace rule.
 */
public class Resources extends StringTable {

    public Resources(Properties properties) {
        super(properties, "");
    }

    public final boolean isReplaceAllowed() {
        return is("product.replaceAllowed");
    }
}
