package unnamed;

import java.util.Properties;

/**
 * How a token's data field gets its value: type 0 is typed, type 1 comes from a scanned message,
 * other types are filled from "source".
 */
public class FieldSpec extends StringTable {

    public FieldSpec(Properties properties, String prefix) {
        super(properties, prefix);
    }

    public final int getType() {
        return getInt("type", 0);
    }

    public final int getSource() {
        return getInt("source", -1);
    }
}
