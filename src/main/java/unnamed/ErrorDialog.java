package unnamed;

/**
 * The error overlay, as the link handler names it.
 */
public class ErrorDialog extends ErrorScreen {

    public ErrorDialog(ErrorException error) {
        super(error);
    }
}
