package unnamed;

/**
 * A question over the current screen. A button closes it and sends its code as an event.
 */
public class Dialog extends Screen {

    public Dialog(String text) {
        super(-1, null);
        overlay = true;
        sendsEvents = true;
        setText(text);
    }

    public final void addButton(String label, int code) {
        addCommand(code, label);
    }
}
