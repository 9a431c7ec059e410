package unnamed;

/**
 * Internal validation of a token's filled message: a wait overlay while it is checked on a worker
 * thread. A valid message ends the step (event 17) and is then shown or opened.
 */
public final class ChallengeScreen {
    private final Navigator screen;
    private final Token token;
    private final MessageTemplate message;

    public ChallengeScreen(Navigator screen, Token token, MessageTemplate message) {
        this.screen = screen;
        this.token = token;
        this.message = message;
    }

    public void show(String text) {
        screen.show(Screen.overlay(text));
        new Thread() {
            public void run() {
                try {
                    MessageValidator.validate(message);
                } catch (ErrorException error) {
                    screen.show(Utils.buildErrorScreen(new ErrorException("InternalValidationError", token.getError("InternalValidationError").getText()), false));
                    return;
                }
                FlowManager.getInstance().handleEvent(17);
                FlowManager.getInstance().begin(message);
            }
        }.start();
    }
}
