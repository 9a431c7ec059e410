package unnamed;

/**
 * Deleting: hands the selected (else the active) instance to the confirmation step.
 */
public final class MaintenanceState extends BaseState {

    public MaintenanceState(Navigator screen) {
        super(screen);
    }

    protected void execute() {
        Utils.handOver(new ConfirmationState(screen));
    }

    public void onAction(int action) {
    }
}
