package unnamed;

/**
 * Token derivation with crypto application "derivation.app": the password and data (screen 18,
 * or 24 to derive again) give the derived response (screen 23).
 */
public final class PasswordState extends BaseState {
    private int application;
    private Configuration configuration;

    public PasswordState(Navigator screen) {
        super(screen);
    }

    protected void execute() {
        application = AppContext.getConfiguration().getInt("derivation.app", -1);
        configuration = Registry.getDeviceInfo().getConfiguration(application);
        if (configuration == null) {
            exitToScreen();
            screen.show(Utils.buildErrorScreen(new ErrorException("TokenDerivationNotSupported",
                AppContext.getInstance().getStrings().getError("TokenDerivationNotSupported").getText()), false));
        } else {
            showInput(18);
        }
    }

    private void showInput(int id) {
        Screen input = Utils.screen(id);
        if (Utils.isInputRequired()) {
            Utils.field(input, 2, "");
        }
        for (int i = 0; i < configuration.getFieldCount(); i++) {
            Utils.field(input, 100 + i, "");
        }
        Utils.command(input, 17);
        Utils.command(input, 0);
        screen.show(input);
    }

    public void onAction(int code) {
        try {
            int id = screen.getScreenId();
            if (id == 23 && code == 19) {
                showInput(24);
            } else if (id != 23 && code != 0) {
                String[] dtfs = new String[configuration.getFieldCount()];
                for (int i = 0; i < dtfs.length; i++) {
                    dtfs[i] = screen.getFieldValue(100 + i);
                }
                Screen result = Utils.screen(23);
                Utils.line(result, "ResultResponse", Utils.otpFor(screen.getFieldValue(2), application, dtfs, AppContext.getInstance().getStrings()));
                Utils.command(result, 17);
                Utils.command(result, 19);
                screen.show(result);
            } else {
                exitToScreen();
                FlowManager.getInstance().showHome();
            }
        } catch (ErrorException error) {
            screen.show(Utils.buildErrorScreen(error, false));
        }
    }
}
