package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * What a navigator shows: a screen id (a ViewIdMapper view code), a title and text, input fields
 * by field code, commands by command code and keyed text lines. Field values are kept here, so a
 * state reads what the user typed from any thread.
 */
public class Screen {
    private int id;
    private final String title;
    private String text;
    private String errorCode;
    private final Map fieldTitles = new LinkedHashMap(); // Integer code -> String title
    private final Map fieldValues = new LinkedHashMap(); // Integer code -> String value
    private final Map commands = new LinkedHashMap(); // Integer code -> String label
    private final Vector labels = new Vector(); // String[] {key, text}

    /**
     * Overlays (dialogs, errors, waits) go over the current screen. A dialog's buttons send events
     * instead of actions.
     */
    protected boolean overlay = false;
    protected boolean sendsEvents = false;

    public Screen(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * @return an overlay that shows a text; without commands it stays until another screen is
     *         shown, and a command only closes it
     */
    public static Screen overlay(String text) {
        Screen overlay = new Screen(-1, null);
        overlay.overlay = true;
        overlay.setText(text);
        return overlay;
    }

    public final int getId() {
        return id;
    }

    protected final void setId(int id) {
        this.id = id;
    }

    public final String getTitle() {
        return title;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getErrorCode() {
        return errorCode;
    }

    protected final void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public final boolean isOverlay() {
        return overlay;
    }

    public final boolean sendsEvents() {
        return sendsEvents;
    }

    public final synchronized void addField(int code, String title, String value) {
        fieldTitles.put(Integer.valueOf(code), title);
        fieldValues.put(Integer.valueOf(code), value == null ? "" : value);
    }

    public final synchronized String getFieldValue(int code) {
        String value = (String) fieldValues.get(Integer.valueOf(code));
        return value == null ? "" : value;
    }

    public final synchronized void setFieldValue(int code, String value) {
        if (fieldValues.containsKey(Integer.valueOf(code))) {
            fieldValues.put(Integer.valueOf(code), value);
        }
    }

    public final synchronized Map getFieldTitles() {
        return new LinkedHashMap(fieldTitles);
    }

    public final void addCommand(int code, String label) {
        commands.put(Integer.valueOf(code), label);
    }

    public final Map getCommands() {
        return commands;
    }

    /**
     * @param key a ViewIdMapper label key, "dynamic_" and a dynamic key, or null for a plain line
     */
    public final void addLabel(String key, String text) {
        labels.addElement(new String[] { key, text });
    }

    public final Vector getLabels() {
        return labels;
    }
}
