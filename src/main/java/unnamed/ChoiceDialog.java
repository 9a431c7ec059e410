package unnamed;

/**
 * A dialog with one button per choice.
 */
public class ChoiceDialog extends Dialog {

    public ChoiceDialog(String text) {
        super(text);
    }

    public final void addChoice(String label, int code) {
        addButton(label, code);
    }
}
