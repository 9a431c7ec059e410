package unnamed;

/**
 * Shows an error's text over the current screen. Its OK button only closes it.
 */
public class ErrorScreen extends Screen {

    public ErrorScreen(ErrorException error) {
        super(-1, null);
        overlay = true;
        setText(error.getMessage());
        setErrorCode(error.getCode());
        addCommand(17, AppContext.getInstance().getStrings().getButton("OK").getText());
    }
}
