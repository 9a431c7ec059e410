package unnamed;

/**
 * Deleting: hands the selected (else the active) instance to the confirmation step.
 */
public final class MaintenanceState extends BaseState {

    public MaintenanceState(Navigator screen) {
        super(screen);
    }

    protected void execute() {
        if (FlowManager.getInstance().getSelected() == null) {
            FlowManager.getInstance().setSelected(Registry.current().getActiveInstance());
        }
        ConfirmationState step = new ConfirmationState(screen);
        FlowManager.getInstance().setState(step);
        step.start();
    }

    public void onAction(int action) {
    }
}
