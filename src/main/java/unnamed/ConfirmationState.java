/*
 * Asks the user to confirm an action on the selected instance with a dialog that shows its name.
 * OK sends event 17 and Cancel sends 0, both handled in onEvent. On 17 the instance is removed and
 * saved. The flow then goes to installation, home or activation, depending on which instances
 * remain.
 */
package unnamed;

public final class ConfirmationState extends SetupStep {

	public ConfirmationState(Navigator screen) {
		super(screen);
	}

	protected final void proceed() {
	    StringResources strings = AppContext.getInstance().getResourceSet().getStrings();
	    String text = strings.getMessage("ConfirmationMessage").getText();
	    String name = FlowManager.getInstance().getSelected().getName();
	    
        text = Utils.replace(text, "%_InstanceName_%", name);
        
        Dialog confirm = new Dialog(text);
        confirm.addButton(strings.getButton("OK").getText(), 17);
        confirm.addButton(strings.getButton("Cancel").getText(), 0);
        
        screen.show(confirm);
    }

    /**
     * Empty, because all input from the dialog arrives through onEvent.
     */
    public final void handleOption(int action) { }

    public final void onEvent(int event) {
        try {
            if (event == 17) {
                Instance selected = FlowManager.getInstance().getSelected();
                Registry.getInstance().getInstances().remove(selected);
                FlowManager.getInstance().setSelected(null);
                Registry.getInstance().save();
            
                // If instances remain, the multi-instance feature outside list mode goes to
                // installation. Otherwise the first remaining instance is selected and home is
                // shown.
                if (Registry.getInstance().getInstances().getItems().size() > 0) {
                    if (AppContext.getInstance().getFeatures().isMultiInstance() && !Utils.isListMode()) {
                        exitToScreen();
                        FlowManager.getInstance().showInstallation();
                    } else {
                        FlowManager.getInstance().setSelected((Instance) Registry.getInstance().getInstances().getItems().elementAt(0));
                        returnHome();
                    }
                } else {
                    // No instances left, so the flow restarts at activation.
                    exitToScreen();
                    FlowManager.getInstance().showActivation();
                }
            } else {
                exitToScreen();
 
                // Cancel only leaves the dialog. It also goes home when replacing is allowed, an
                // instance exists and there is more than one.
                if (Utils.canReplaceInstance() && Utils.hasInstance() && Utils.getInstanceCount() > 1) {
                    FlowManager.getInstance().showHome();
                }
            }
        } catch (ErrorException error) {
            screen.show(Utils.buildErrorScreen(error, false));
        }
    }

    protected final void onConfirm() {
        returnHome();
    }

    private void returnHome() {
        exitToScreen();
        FlowManager.getInstance().showHome();
    }
}
