/*
 * Reads the derivation application index from the configuration in execute and keeps it with its
 * device configuration, which onAction reuses for every later input and result screen. When the
 * device has no configuration for that index, execute leaves and shows an error instead of the
 * input screen.
 */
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
        // A missing key gives -1.
        application = AppContext.getConfiguration().getInt("derivation.app", -1);
        configuration = Registry.getDeviceInfo().getConfiguration(application);
        if (configuration == null) {
            exitToScreen();
            screen.show(Utils.buildErrorScreen(new ErrorException("TokenDerivationNotSupported",
                AppContext.getInstance().getStrings().getError("TokenDerivationNotSupported").getText()), false));
        } else {
            screen.show(Utils.inputScreen(18, configuration));
        }
    }

    public void onAction(int action) {
        try {
            int id = screen.getScreenId();
            // Command 19 on the result screen reopens the input as screen 24. Other non-zero
            // actions off screen 23 derive a response. Action 0, or any other action on screen 23,
            // returns home.
            if (id == 23 && action == 19) {
                screen.show(Utils.inputScreen(24, configuration));
            } else if (id != 23 && action != 0) {
                String[] dtfs = Utils.dataValues(screen, configuration);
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
