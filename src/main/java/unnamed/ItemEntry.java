package unnamed;

import java.util.Properties;

/**
 * A named entry of the settings, under "&lt;section&gt;.&lt;name&gt;.": a tab or a help page.
 */
public class ItemEntry extends StringTable {
    private final String name;

    public ItemEntry(Properties properties, String section, String name) {
        super(properties, section + "." + name + ".");
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /**
     * @return the entry's link or message
     */
    public final MessageTemplate getTemplate() {
        return new MessageTemplate(get("url"), get("header"), get("text"));
    }

    public final boolean isEnabled() {
        return !"false".equals(get("enabled"));
    }

    public final boolean isDisabled() {
        return !isEnabled();
    }

    public final boolean isDefault() {
        return is("default");
    }
}
