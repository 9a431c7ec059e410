package unnamed;

import java.util.Properties;
import java.util.Vector;

/**
 * Texts of the selected language; the language overlay already falls back to the default texts,
 * so the bundle is its own fallback.
 */
public class MessageBundle extends StringTable {

    public MessageBundle(Properties properties) {
        super(properties, "");
    }

    public final MessageBundle getBundle() {
        return this;
    }

    public final MessageBundle getFallbackBundle() {
        return this;
    }

    /**
     * @return the help pages listed under "pages"
     */
    public final Vector getEntries() {
        Vector names = list("pages");
        Vector entries = new Vector();
        for (int i = 0; i < names.size(); i++) {
            entries.addElement(new ItemEntry(properties, "page", (String) names.elementAt(i)));
        }
        return entries;
    }
}
