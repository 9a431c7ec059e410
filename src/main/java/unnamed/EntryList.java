package unnamed;

import java.util.Properties;
import java.util.Vector;

/**
 * The tabs named by "tabs", in order. Tokens, tabs and entries are one list, so an index means the
 * same tab to every caller. "tab.&lt;name&gt;.kind" picks the type: token, activation (transaction
 * signing), server (secure channel) or service (link).
 */
public class EntryList {
    private final StringTable settings;
    private final Vector items = new Vector();

    public EntryList(Properties properties) {
        this.settings = new StringTable(properties, "");
    }

    /**
     * Builds the tabs again from the settings, in the same list.
     */
    final void load() {
        items.removeAllElements();
        Vector names = settings.list("tabs");
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            String kind = settings.get("tab." + name + ".kind", "token");
            if ("activation".equals(kind)) {
                items.addElement(new ActivationEntry(settings.properties, name));
            } else if ("server".equals(kind)) {
                items.addElement(new ServerEntry(settings.properties, name));
            } else if ("service".equals(kind)) {
                items.addElement(new ServiceTab(settings.properties, name));
            } else {
                items.addElement(new Token(settings.properties, name, i));
            }
        }
    }

    public final Vector getItems() {
        return items;
    }

    public final Vector getTabs() {
        return items;
    }

    public final Vector getTokens() {
        return items;
    }

    public final String getSelectedName() {
        return settings.get("tabs.default", "");
    }

    /**
     * @return the index of the default tab, or -1
     */
    public final int getDefaultTabIndex() {
        return settings.list("tabs").indexOf(getSelectedName());
    }

    /**
     * @return the index of the transaction signing tab, or -1
     */
    public final int getSelectedIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof ActivationEntry) {
                return i;
            }
        }
        return -1;
    }
}
