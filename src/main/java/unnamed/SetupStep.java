package unnamed;

/**
 * A state that runs one step: execute calls proceed, the shown screen's commands go to
 * handleOption, and OK (event 17) on an overlay the step is waiting on calls onConfirm.
 */
public abstract class SetupStep extends BaseState {

    public SetupStep(Navigator screen) {
        super(screen);
    }

    protected void execute() {
        try {
            proceed();
        } catch (ErrorException error) {
            screen.show(Utils.buildErrorScreen(error, false));
            exitToScreen();
        }
    }

    protected abstract void proceed() throws ErrorException;

    public void onAction(int action) {
        handleOption(action);
    }

    public abstract void handleOption(int action);

    public void onEvent(int event) {
        if (event == 17) {
            onConfirm();
        }
    }

    /**
     * Runs when the step is done and the flow goes on.
     */
    protected abstract void onConfirm();
}
