package unnamed;

/**
 * Renaming: hands the selected (else the active) instance to the name step.
 */
public final class ManageState extends BaseState {

    public ManageState(Navigator screen) {
        super(screen);
    }

    protected void execute() {
        Utils.handOver(new InstanceNameState(screen));
    }

    public void onAction(int action) {
    }
}
