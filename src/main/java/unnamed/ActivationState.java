/*
 * Runs an instance activation flow on a Navigator. It creates an Instance, makes it the
 * FlowManager selection and persists it with Registry.save, then moves the user through numbered
 * screens. Responses read from screen field 12 are parsed into a Response. A nonzero status
 * becomes an ErrorException; otherwise the ActivationMessage goes to confirmReplace. That method
 * either asks a Yes/No replace question, whose answer returns through onEvent, or generates an OTP
 * at once. Cancelling or backing out removes the selected instance and picks the next screen from
 * first-run availability, list mode and the instance count. Activation messages pass between steps
 * in the values table under two string keys.
 */
package unnamed;

import java.util.Vector;

public final class ActivationState extends AbstractActivationState {
	/**
	 * When true, backing out of screen 39 with a valid first device leaves the instance list and
	 * selection unchanged; only setSkipReplace changes it.
	 */
	private boolean skipReplace = false;

	public ActivationState(Navigator screen) {
		super(screen);
	}

	/**
	 * Marks the new instance, selects it and saves it before confirmReplace runs. So if
	 * confirmReplace throws ReplaceInstanceNotPermitted or MultiInstanceNotPermitted, the
	 * exception reaches the caller with the new instance already in the registry.
	 */
	public final void activateInstance(ActivationMessage message) throws ErrorException {
	    Instance instance = new Instance();
        instance.setNew(true);
        
        FlowManager.getInstance().setSelected(instance);
        Registry.getInstance().getInstances().getItems().addElement(instance);
        Registry.getInstance().save();

        confirmReplace(message);
	}

	/**
	 * Chooses the first screen after creating and saving an empty instance: the license scan
	 * screen when first run is unavailable, otherwise the activation screen.
	 */
	protected final void execute() {
		try {
		    Instance instance = new Instance();
		    FlowManager.getInstance().setSelected(instance);
		    Registry.getInstance().getInstances().getItems().addElement(instance);
		    Registry.getInstance().save();

		    Policy policy = AppContext.getInstance().getPolicy();

            // Any one failed policy check marks the instance new. For example, new allowed and
            // activation enabled but trial not ok still calls setNew(true).
            if (!policy.isAllowedNew() || !policy.isActivationEnabled() || !policy.isTrialOk()) {
                FlowManager.getInstance().getSelected().setNew(true);
            }

            if (!Utils.firstRunAvailable()) {
                screen.show(Utils.buildLicenseScanScreen());
            } else {
                screen.show(Utils.buildActivationScreen());
            }
        } catch (ErrorException error) {
            // The error screen is shown first; exitToScreen then clears the values table and hands
            // the screen back to FlowManager.
            screen.show(Utils.buildErrorScreen(error, false));
            exitToScreen();
        }
	}

	public final void onEvent(int event) {
		try {
            // Only screens 40 and 36 are handled here; events on any other screen go to the
            // parent's onEvent.
            if (screen.getScreenId() == 40 || screen.getScreenId() == 36) {
                // 17 is the code of the Yes button in the dialog built by confirmReplace, so this
                // resumes the activation that the dialog paused.
                if (event == 17) {
                	// Relies on confirmReplace having stored the message under this key just
                	// before it showed the dialog.
                	ActivationMessage message = (ActivationMessage) getValues().get("LICENSE_ACTIVATION_MESSAGE_KEY");
                	
                    submitActivation(message);
                } else if (Utils.isListMode()) {
                	Instance instance = FlowManager.getInstance().getSelected();
                    Registry.getInstance().getInstances().remove(instance);
                    Registry.getInstance().save();
                    FlowManager.getInstance().setSelected(null);
                    exitToScreen();
                    FlowManager.getInstance().selectDefault();
                } else {
                    finishInstance();
                }
            } else {
                super.onEvent(event);
            }
        } catch (ErrorException error) {
            screen.show(Utils.buildErrorScreen(error, false));
        }
    }

	public final void onBack() {
		try {
		    Registry registry = Registry.getInstance();
		    FlowManager flow = FlowManager.getInstance();
            InstanceList instances = registry.getInstances();
            
			// Once the completed flag is set, backing out commits the activation: the instance is
			// marked not pending and activated and saved before finishActivation.
			if (completed) {
                FlowManager.getInstance().getSelected().setPending(false);
                FlowManager.getInstance().getSelected().setActivated(true);
                Registry.getInstance().save();
				finishActivation();
			} else {
			    switch (screen.getScreenId()) {
                // Screen 38: the selected instance is discarded. List mode returns to the default
                // selection; otherwise a fresh instance replaces it and activation restarts.
                case 38:
                    instances.remove(flow.getSelected());
                    registry.save();
                    flow.setSelected(null);
                    
                    if (Utils.isListMode()) {
                        exitToScreen();
                        flow.selectDefault();
                    } else {
                        Instance instance = new Instance();
                        instances.getItems().addElement(instance);
                        registry.save();
                        flow.setSelected(instance);
                        
                        // This test is the reverse of the one in execute, which checks for first
                        // run being unavailable; both show the activation screen only when first
                        // run is available.
                        if (Utils.firstRunAvailable()) {
                            screen.show(Utils.buildActivationScreen());
                        } else {
                            screen.show(Utils.buildLicenseScanScreen());
                        }
                    }
                    
                    break;
                case 39:                    
                    // Reads the device info of the first stored instance, so the list must not be
                    // empty here. If that device is invalid, every instance is cleared and
                    // navigation continues.
                    if (Registry.getDeviceInfo((Instance) instances.getItems().firstElement()).isInvalid()) {
                        instances.getItems().removeAllElements();
                        registry.save();
                        screen.continueNavigation();
                    } else if (!skipReplace) {
                        instances.remove(flow.getSelected());
                        registry.save();
                        flow.setSelected(null);
                        
                        if (Utils.isListMode()) {
                            exitToScreen();
                            flow.selectDefault();
                        } else {
                            Instance instance = new Instance();
                            instances.getItems().addElement(instance);
                            registry.save();
                            flow.setSelected(instance);
                            
                            if (Utils.firstRunAvailable()) {
                                screen.show(Utils.buildActivationScreen());
                            } else {
                                screen.show(Utils.buildLicenseScanScreen());
                            }
                        }
                    }
                    
                    break;
                case 40:
                    // Screen 40: the instance is dropped and exitToScreen clears this state's
                    // values before InstanceSelector becomes FlowManager's state and the secure
                    // channel screen is shown.
                    instances.remove(flow.getSelected());
                    registry.save();
                    flow.setSelected(null);
                    exitToScreen();

                    FlowManager.getInstance().setState(new InstanceSelector(screen));
                    screen.show(Utils.buildSecureChannelScreen());
                    
                    break;
			    // Screen 36 only goes back to the license scan screen; the registry is not
			    // touched.
			    case 36:
					screen.show(Utils.buildLicenseScanScreen());
			        
					break;
				default:
					break;
				}
			}
		} catch (ErrorException error) {
			screen.show(Utils.buildErrorScreen(error, false));
		}
	}

	/**
	 * Dispatch on the shown screen. In most branches action 0 cancels through finishInstance.
	 */
	protected final void handleCode(int action) {
		try {
            // Each case handles one screen id. Errors from any branch end in the catch below,
            // which shows them as an error screen.
            switch (screen.getScreenId()) {
			case 20:
                // The parent's list handling runs first for every action. Only actions 0, 4 and 24
                // trigger extra steps; others do nothing more.
                super.showListItem(action);

                switch (action) {
                case 0:
                    cancelSelection();

                    break;
                case 4:
                    screen.show(Utils.buildLicenseScanScreen());

                    break;
                case 24:
                    FlowManager.getInstance().openTarget(AppContext.getInstance().getProduct().getDetails().getTarget());

                    break;
                }
                
                break;
		    case 36:
		        if (action == 0) {
		            finishInstance();
		        } else {
                    // Field 12 carries the raw response packet typed or scanned by the user.
                    String responsePacket = screen.getFieldValue(12);
                    Response response = Utils.parseResponse(responsePacket);
                    
		            if (response.getStatus() != 0) {
                        // The nonzero status becomes a localized message. The last argument is 0
                        // here and 1 on screen 38.
                        String message = Utils.buildErrorMessage(AppContext.getInstance().getProduct().getResources(), response.getStatus(), (byte) 0);
                        
		                throw new ErrorException(message);
		            } else {
		                ActivationMessage message = response.getActivationMessage();
		                // Status 0: the message goes through the replace and multi-instance checks
		                // before any OTP is generated.
		                confirmReplace(message);
		            }
		        }
		        
		        break;
		    case 38: {
		        if (action == 0) {
		            finishInstance();
		        } else {
                    String responsePacket = screen.getFieldValue(12);
                    Response response = Utils.parseResponse(responsePacket);
                    
                    if (response.getStatus() != 0) {
                        String message = Utils.buildErrorMessage(AppContext.getInstance().getProduct().getResources(), response.getStatus(), (byte) 1);
                        
                        throw new ErrorException(message);
                    } else if (ActivationHelper.isPasswordRequired(Registry.getDeviceInfo()) && !Utils.isBiometricLocked()) {
                        getValues().put("INSTANCE_ACTIVATION_MESSAGE_KEY", response.getActivationMessage());
                        screen.show(Utils.buildInstancePasswordScreen());
                    } else {
                        try {
                            // Authenticates with both PINs null. The message is stored only when
                            // shouldStoreActivation allows. A ProcessException is routed to
                            // onBack, which acts on the current screen id.
                            ActivationHelper.authenticateBiometric(response.getActivationMessage(), null, null);
                            
                            if (Utils.shouldStoreActivation()) {
                                getValues().put("INSTANCE_ACTIVATION_MESSAGE_KEY", response.getActivationMessage());
                            }
                            
                            finishActivation();
                        } catch (ProcessException error) {
                            onBack();
                        }
                    }
                }
		        
		        break;
		    }
			case 39: {
			    if (action == 0) {
                    finishInstance();
                } else {
                    // Stored by the screen 38 branch before the password screen was shown.
                    ActivationMessage message = (ActivationMessage) getValues().get("INSTANCE_ACTIVATION_MESSAGE_KEY");
                    String pin1 = screen.getFieldValue(2);
                    String pin2 = null;
                    
                    // pin2 is set only with secure input. It comes from field 14, or copies pin1
                    // when name entry is skipped; otherwise it stays null.
                    if (AppContext.getInstance().getStrings().isSecureInput()) {
                        if (!Utils.isSkipNameEntry()) {
                            pin2 = screen.getFieldValue(14);
                        } else {
                            pin2 = pin1;
                        }
                    }
                    
                    try {
                        ActivationHelper.authenticateBiometric(message, pin1, pin2);
                        
                        finishActivation();
                    } catch (ProcessException error) {
                        onBack();
                    }
                }
                
                break;
			}
            case 37: {
                if (action == 0) {
                    finishInstance();
                } else {
                    screen.show(Utils.buildInstanceScanScreen());
                }
                
                break;
            }
			case 43:
				finishInstance();
				break;
			}
		} catch (ErrorException error) {
		    // Only the CameraPermissionRequired code builds the error screen with true; every
		    // other error uses false.
		    if ("CameraPermissionRequired".equals(error.getCode())) {
                screen.show(Utils.buildErrorScreen(error, true));
            } else {
                screen.show(Utils.buildErrorScreen(error, false));
            }
		}
	}

	private void confirmReplace(ActivationMessage message) throws ErrorException {
		if (ActivationChecks.isSerialInUse(message.serialNumber)) {
			// Replacing needs both Utils.canReplaceInstance and the product resources to allow it.
			// If either is false, the exception is thrown before anything is stored.
			boolean allowed = Utils.canReplaceInstance() && AppContext.getInstance().getProduct().getResources().isReplaceAllowed();
			
			if (!allowed) {
				String text = AppContext.getInstance().getProduct().getResources().getError("ReplaceInstanceNotPermitted").getText();
				
				throw new ErrorException("ReplaceInstanceNotPermitted", text);
			}
			
			// Stored before the dialog is shown, because the Yes answer comes back later through
			// onEvent, which reads this key.
			getValues().put("LICENSE_ACTIVATION_MESSAGE_KEY", message);

		    Resources strings = AppContext.getInstance().getProduct().getResources();
		    String text = strings.getMessage("ReplaceInstanceConfirmationMessage").getText();
		    
		    Dialog confirm = new Dialog(text);
		    // The button codes are the events onEvent receives: Yes sends 17, which submits; No
		    // sends 0, which cancels.
		    confirm.addButton(strings.getButton("Yes").getText(), 17);
		    confirm.addButton(strings.getButton("No").getText(), 0);
		    
		    screen.show(confirm);
		} else {
	        // A serial not yet in use still fails when there is no existing instance and the count
	        // is above one. For example, hasInstance false with count 2 throws; count 1 goes on to
	        // submit.
	        if (!Utils.hasInstance() && Utils.getInstanceCount() > 1) {
	            String text = AppContext.getInstance().getProduct().getResources().getError("MultiInstanceNotPermitted").getText();
	            
	            throw new ErrorException("MultiInstanceNotPermitted", text);
	        }
	        
			submitActivation(message);
		}
	}

	private void submitActivation(ActivationMessage message) throws ErrorException {
		// The OTP is generated from the message and shown straight away on the success screen.
		String otp = ActivationHelper.generateOtp(message);
		screen.show(Utils.buildSuccessScreen(otp));
	}

	/**
	 * Returns a two-element array: index 0 is the OTP and index 1 the challenge. Both come from
	 * the PIN in field 2, the stored activation message and the policy's device key.
	 */
	protected final String[] getActivationArgs() throws ErrorException {
	    String[] secrets = new String[2];
	    
		ActivationMessage message = (ActivationMessage) getValues().get("INSTANCE_ACTIVATION_MESSAGE_KEY");
		Policy policy = AppContext.getInstance().getPolicy();
	    
		OtpResult result = Utils.buildOtpResult(screen.getFieldValue(2), message, policy.getDeviceKey(), policy, false);
	
	    secrets[0] = result.getOtp();
	    secrets[1] = result.getChallenge();
	    
	    return secrets;
	}

	/**
	 * Empty body, so no online activation step runs from this state.
	 */
	protected final void startOnlineActivation() { }

	/**
	 * Finds another instance whose device serial equals the current device's serial and removes
	 * it. The selected instance's own index is skipped; if the selection is not in the list,
	 * indexOf gives -1 and nothing is skipped.
	 */
	public final void showNextScreen() {
		String serialNumber = Registry.getDeviceInfo().getSerialNumber();
		Vector instances = Registry.getInstance().getInstances().getItems();
		int index = instances.indexOf(FlowManager.getInstance().getSelected());
		Instance duplicate = null;
		
		// The loop stops once a duplicate is found, so at most one instance is removed per call.
		// With [A, B, C], B selected and C sharing the serial: i=0 no match, i=1 skipped, i=2
		// matches and C is removed.
		for (int i = 0; i < instances.size() && duplicate == null; i++) {
			if (i != index) {
				DeviceInfo deviceInfo = Registry.getDeviceInfo((Instance) instances.elementAt(i));
				
				if (deviceInfo.getSerialNumber().compareTo(serialNumber) == 0) {
                    duplicate = (Instance) instances.elementAt(i);
                }
			}

            if (duplicate != null) {
				Registry.getInstance().getInstances().remove(duplicate);
				Registry.getInstance().save();
			}
		}
	}

	/**
	 * Discards the selected instance, saves and clears the selection, then picks one of four exits
	 * from first-run availability, list mode and the remaining count.
	 */
	private void finishInstance() {
		Registry.getInstance().getInstances().remove(FlowManager.getInstance().getSelected());
		Registry.getInstance().save();
		FlowManager.getInstance().setSelected(null);

		// Example: first run available, list mode and 2 instances left fails this test and goes to
		// selectDefault. The same case outside list mode creates a new instance and shows the
		// activation screen.
		if (Utils.firstRunAvailable() && (Utils.getInstanceCount() == 0 || !Utils.isListMode())) {
			Instance instance = new Instance();
			instance.setNew(true);
			FlowManager.getInstance().setSelected(instance);
			Registry.getInstance().getInstances().getItems().addElement(instance);
			Registry.getInstance().save();
			screen.show(Utils.buildActivationScreen());
		} else if (Utils.isListMode() && Utils.getInstanceCount() > 0) {
			exitToScreen();
			FlowManager.getInstance().selectDefault();
		} else if (!Utils.isListMode() && Utils.getInstanceCount() > 0) {
		    exitToScreen();
		    FlowManager.getInstance().showInstallation();
		} else {
			screen.continueNavigation();
		}
	}

    /**
     * Read only by the screen 39 branch of onBack.
     */
    public final void setSkipReplace(boolean skipReplace) {
        this.skipReplace = skipReplace;
    }
}
