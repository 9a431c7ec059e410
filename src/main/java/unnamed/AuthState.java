/*
 * Drives single-device activation on top of the base state's screens. execute makes sure an
 * instance is selected, then shows the choice screen 20 or the one enabled method. handleCode
 * answers only the choice screen and its help pages; the base class's onAction routes the method
 * screens elsewhere.
 */
package unnamed;

/**
 * Single-device activation: of a new instance, or again of the selected one.
 */
public final class AuthState extends AbstractActivationState {

    public AuthState(Navigator screen) {
        super(screen);
    }

    /**
     * Shows the activation methods, or the only enabled method when there is no choice screen.
     */
    protected void execute() {
        try {
            if (FlowManager.getInstance().getSelected() == null) {
                createPending();
            }
            if (Utils.firstRunAvailable()) {
                screen.show(Utils.buildActivationScreen());
            } else {
                // With no choice screen, the preference order is online (1), then offline (2), and
                // scanning (3) as the last resort.
                showListItem(Utils.isOnlineActivationEnabled() ? 1 : Utils.isOfflineActivationEnabled() ? 2 : 3);
            }
        } catch (ErrorException error) {
            screen.show(Utils.buildErrorScreen(error, false));
            exitToScreen();
        }
    }

    protected void handleCode(int action) {
        try {
            switch (screen.getScreenId()) {
            case 20:
                // showListItem acts only on 1 to 3 and 500 to 539, so 0 (cancel) and 24 (online
                // help) fall through to the checks below.
                showListItem(action);
                if (action == 0) {
                    cancelSelection();
                } else if (action == 24) {
                    FlowManager.getInstance().openTarget(AppContext.getInstance().getTarget());
                }
                break;
            case 43:
                // Screen 43 is a help page opened from the list, and any command on it returns to
                // the choice list.
                screen.show(Utils.buildActivationScreen());
                break;
            default:
                break;
            }
        } catch (ErrorException error) {
            screen.show(Utils.buildErrorScreen(error, false));
        }
    }
}
