/*
 * Runs signing for the entry picked in the configuration's entry list. execute stores that entry
 * and shows the input screen for its crypto application; onAction then either checks the fields
 * and shows the computed response, or leaves the flow. The stored entry supplies both the
 * application index and the error texts, so execute must run before onAction.
 */
package unnamed;

/**
 * Transaction data signing with the signing tab's crypto application: the data fields (screen 7)
 * are signed and the signature is shown (screen 19).
 */
public final class MainState extends BaseState {
    private ActivationEntry entry;

    public MainState(Navigator screen) {
        super(screen);
    }

    protected void execute() {
        EntryList entries = AppContext.getConfiguration().getEntries();
        entry = (ActivationEntry) entries.getItems().elementAt(entries.getSelectedIndex());
        screen.show(Utils.inputScreen(7, Registry.getDeviceInfo().getConfiguration(getApplication())));
    }

    private int getApplication() {
        return entry.getInt("app", 0);
    }

    public void onAction(int action) {
        try {
            // Any non-zero action on screen 7 signs. Action 0, or any action on another screen
            // such as the result, leaves the flow.
            if (screen.getScreenId() == 7 && action != 0) {
                String[] dtfs = Utils.dataValues(screen, Registry.getDeviceInfo().getConfiguration(getApplication()));
                for (int i = 0; i < dtfs.length; i++) {
                    // An empty field stops signing before any response is computed.
                    if (Utils.isEmpty(dtfs[i])) {
                        throw new ErrorException("TDSInvalidDataFields", entry.getError("TDSInvalidDataFields").getText());
                    }
                }
                Screen result = Utils.screen(19);
                Utils.line(result, "ResultResponse", Utils.otpFor(screen.getFieldValue(2), getApplication(), dtfs, entry));
                Utils.command(result, 17);
                screen.show(result);
            } else {
                exitToScreen();
                FlowManager.getInstance().continueFlow(false);
            }
        } catch (ErrorException error) {
            screen.show(Utils.buildErrorScreen(error, false));
        }
    }
}
