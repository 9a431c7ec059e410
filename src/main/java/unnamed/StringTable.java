package unnamed;

import java.util.Properties;
import java.util.Vector;

/**
 * Read-only view of the settings under a key prefix. A key is looked up with the prefix first,
 * then without it, then the default is used. Texts are kept under "message.", "error.", "label.",
 * "button." and "template."; a missing text is the key itself.
 */
public class StringTable {
    protected final Properties properties;
    private final String prefix;

    public StringTable(Properties properties, String prefix) {
        this.properties = properties;
        this.prefix = prefix;
    }

    public final String get(String key) {
        return get(key, null);
    }

    public final String get(String key, String def) {
        String value = properties.getProperty(prefix + key);
        if (value == null) {
            value = properties.getProperty(key);
        }
        return value == null ? def : value.trim();
    }

    public final int getInt(String key, int def) {
        String value = get(key);
        return Utils.isEmpty(value) ? def : Integer.parseInt(value);
    }

    public final boolean is(String key) {
        return "true".equals(get(key));
    }

    /**
     * @return the comma-separated values of the key, without empty ones
     */
    public final Vector list(String key) {
        Vector values = new Vector();
        String[] parts = Utils.split(get(key, ""), ",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().length() > 0) {
                values.addElement(parts[i].trim());
            }
        }
        return values;
    }

    public final int[] ints(String key) {
        Vector values = list(key);
        int[] numbers = new int[values.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return numbers;
    }

    public final MessageTemplate getMessage(String key) {
        return text("message", key);
    }

    public final MessageTemplate getError(String key) {
        return text("error", key);
    }

    public final MessageTemplate getLabel(String key) {
        return text("label", key);
    }

    public final MessageTemplate getButton(String key) {
        return text("button", key);
    }

    public final MessageTemplate getTemplate(String key) {
        return text("template", key);
    }

    private MessageTemplate text(String kind, String key) {
        MessageTemplate template = new MessageTemplate();
        template.setText(get(kind + "." + key, key));
        return template;
    }
}
