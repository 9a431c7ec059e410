package unnamed;

/**
 * A wait overlay while the location is fetched on a worker thread; the current state then runs
 * again.
 */
public final class GeolocationScreen {
    private final Navigator screen;

    public GeolocationScreen(Navigator screen) {
        this.screen = screen;
    }

    public void show(String text) {
        screen.show(Screen.overlay(text));
        new Thread() {
            public void run() {
                new LocationFetchTask(GeolocationManager.getInstance(), AppContext.getConfiguration().getSettings().getLocationRequest()).run();
                BaseState state = FlowManager.getInstance().getState();
                if (state != null) {
                    state.restart();
                }
            }
        }.start();
    }
}
