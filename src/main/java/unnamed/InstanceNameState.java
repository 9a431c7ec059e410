/*
 * Shows a name-entry screen for the selected instance. On screen 30 it checks the typed name,
 * stores it and saves, then returns home. Any check failure shows an error screen and leaves the
 * old name in place.
 */
package unnamed;

import java.util.Vector;

public final class InstanceNameState extends SetupStep {

    public InstanceNameState(Navigator screen) {
        super(screen);
    }

    protected final void proceed() {
        screen.show(Utils.buildInstanceNameScreen());
    }

    public final void handleOption(int action) {
        try {
            switch (screen.getScreenId()) {
            case 30:
                // Action 0 leaves without changing anything.
                if (action != 0) {
                    // Field 13 is trimmed first, so a name of only spaces counts as empty.
                    String name = screen.getFieldValue(13).trim();
                    
                    if (Utils.isEmpty(name)) {
                        throw new ErrorException("InstanceNameEmpty", AppContext.getInstance().getResourceSet().getResources().getError("InstanceNameEmpty").getText());
                    } else {
                        Vector instances = Registry.getInstance().getInstances().getItems();
                        int index = instances.indexOf(FlowManager.getInstance().getSelected());
                        
                        // The name must differ exactly (compareTo, case-sensitive) from every
                        // other instance's name. The selected instance's own index is skipped, so
                        // keeping the current name is allowed.
                        for (int i = 0; i < instances.size(); i++) {
                            if (i != index) {
                                Instance instance = (Instance) instances.elementAt(i);
                                
                                if (instance.getName().compareTo(name) == 0) {
                                    throw new ErrorException("InstanceNameAlreadyUsed", AppContext.getInstance().getResourceSet().getResources().getError("InstanceNameAlreadyUsed").getText());
                                }
                            }
                        }
                        
                        if (!FlowManager.getInstance().getSelected().isNameEditable()) {
                            // An instance whose name is not editable also cannot take this fixed
                            // reserved string; it is reported as already used.
                            if ("DIGIPASS+".compareTo(name) == 0) {
                                throw new ErrorException("InstanceNameAlreadyUsed", AppContext.getInstance().getResourceSet().getResources().getError("InstanceNameAlreadyUsed").getText());
                            }
                        }
                        
                        FlowManager.getInstance().getSelected().setName(name);
                        Registry.getInstance().save();
                    }
                }
                
                // Runs after both a cancel and a successful save. A thrown error skips it, so the
                // error screen stays shown.
                returnHome();
                
                break;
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
