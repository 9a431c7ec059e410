package unnamed;

/**
 * Renaming: hands the selected (else the active) instance to the name step.
 */
public final class ManageState extends BaseState {

    public ManageState(Navigator screen) {
        super(screen);
    }

    protected void execute() {
        if (FlowManager.getInstance().getSelected() == null) {
            FlowManager.getInstance().setSelected(Registry.current().getActiveInstance());
        }
        InstanceNameState step = new InstanceNameState(screen);
        FlowManager.getInstance().setState(step);
        step.start();
    }

    public void onAction(int action) {
    }
}
