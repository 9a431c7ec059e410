/*
 * An ItemEntry built with kind "tab" and the given name, adding nothing of its own.
 */
package unnamed;

import java.util.Properties;

/**
 * The secure channel tab.
 */
public class ServerEntry extends ItemEntry {

    public ServerEntry(Properties properties, String name) {
        super(properties, "tab", name);
    }
}
