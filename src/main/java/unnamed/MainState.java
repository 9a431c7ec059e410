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
        Screen data = Utils.screen(7);
        if (Utils.isInputRequired()) {
            Utils.field(data, 2, "");
        }
        Configuration configuration = Registry.getDeviceInfo().getConfiguration(getApplication());
        for (int i = 0; configuration != null && i < configuration.getFieldCount(); i++) {
            Utils.field(data, 100 + i, "");
        }
        Utils.command(data, 17);
        Utils.command(data, 0);
        screen.show(data);
    }

    private int getApplication() {
        return entry.getInt("app", 0);
    }

    public void onAction(int code) {
        try {
            if (screen.getScreenId() == 7 && code != 0) {
                Configuration configuration = Registry.getDeviceInfo().getConfiguration(getApplication());
                String[] dtfs = new String[configuration == null ? 0 : configuration.getFieldCount()];
                for (int i = 0; i < dtfs.length; i++) {
                    dtfs[i] = screen.getFieldValue(100 + i);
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
