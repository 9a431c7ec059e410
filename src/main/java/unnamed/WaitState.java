package unnamed;

/**
 * Sets the clock from the issuer's server: a wait overlay while the time is fetched on a worker
 * thread, then the time shift is saved and the settings screen shown again.
 */
public final class WaitState {
    private final Navigator screen;

    public WaitState(Navigator screen) {
        this.screen = screen;
    }

    public void showWait(String text) {
        screen.show(Screen.overlay(text));
        new Thread() {
            public void run() {
                StringResources texts = AppContext.getInstance().getStrings();
                try {
                    String time = Utils.serverRequest("time", null, texts);
                    if (!Utils.isNumeric(time)) {
                        throw new ErrorException("CouldNotInitializeServerTime", texts.getError("CouldNotInitializeServerTime").getText());
                    }
                    FlowManager.getInstance().setSessionTime(Long.parseLong(time));
                    Registry.getInstance().save();
                    FlowManager.getInstance().showHome();
                } catch (ErrorException error) {
                    screen.show(Utils.buildErrorScreen(error, false));
                }
            }
        }.start();
    }
}
