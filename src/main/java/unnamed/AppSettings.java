package unnamed;

import java.util.Properties;
import java.util.Vector;

/**
 * Application settings. The activation, general, security and password groups all live in the
 * one settings table, so their getters return this object.
 */
public class AppSettings extends StringTable {

    public AppSettings(Properties properties, String prefix) {
        super(properties, prefix);
    }

    public final AppSettings getActivation() {
        return this;
    }

    public final AppSettings getGeneral() {
        return this;
    }

    public final AppSettings getSecurity() {
        return this;
    }

    public final AppSettings getPasswordSettings() {
        return this;
    }

    public Policy getPolicy() {
        return AppContext.getInstance().getPolicy();
    }

    public final EntryList getTabSet() {
        return AppContext.getInstance().getTokenSource();
    }

    /**
     * @return the device template (static vector) as hex
     */
    public final String getDiversifierHex() {
        return get("activation.sv");
    }

    public final StringTable getOfflineStrings() {
        return new StringTable(properties, "offline.");
    }

    public final StringTable getOnlineStrings() {
        return new StringTable(properties, "online.");
    }

    /**
     * @return one template per URL prefix that links may open
     */
    public final Vector getAllowedTemplates() {
        Vector urls = list("links.allowed");
        Vector templates = new Vector();
        for (int i = 0; i < urls.size(); i++) {
            templates.addElement(new MessageTemplate((String) urls.elementAt(i), null, null));
        }
        return templates;
    }

    public final int getTimeoutSeconds() {
        return getInt("password.timeout", 300);
    }

    public final boolean isStoreEnabled() {
        return is("password.store");
    }

    public final boolean isLockEnabled() {
        return is("security.lock");
    }
}
