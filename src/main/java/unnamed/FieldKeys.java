package unnamed;

/**
 * Placeholders of the data field values in message templates.
 */
public final class FieldKeys {
    public static final String[] dtfKeys = { "%_DTF1_%", "%_DTF2_%", "%_DTF3_%", "%_DTF4_%", "%_DTF5_%", "%_DTF6_%", "%_DTF7_%", "%_DTF8_%" };

    private FieldKeys() {
    }
}
