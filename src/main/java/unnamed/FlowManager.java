/*
 * Drives the app's user flow. Event, action and back inputs go to the current BaseState when one
 * is set. Otherwise they are dispatched on the navigator's screen id, plus the stage field that
 * remembers which dialog is open. Subclasses supply the singleton instance, execute, detectRoot
 * and the hooks for activity and change. On screen 0, verifyDevice resets and checks the registry,
 * root status, multi-device key, settings and location. restoreSession then either resumes a
 * challenge that suspend saved in savedState, or moves on through terms, instance selection,
 * promptAuth and startAction. handleAction stops the idle timer on entry and startTimer creates a
 * new one, while suspend tears the session down and leaves display null until setDisplay,
 * setViewAndReset or activate supply a navigator.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract Flow Manager
 */
public abstract class FlowManager {
   
   /**
    * Assigned by subclasses; getInstance throws IllegalStateException until it is set, and every
    * static helper here goes through getInstance.
    */
   protected static FlowManager instance;

   /**
    * When non-null, events, actions, back and retry are delegated to this state, and getDisplay
    * and setDisplay use its screen. When null, the manager dispatches on display.getScreenId()
    * itself.
    */
   private BaseState currentState;
   
   /**
    * Filled by suspend with SERIAL_KEY, DTFS_KEY and ACTION_INDEX_KEY (all values stored as
    * Strings or a String array). restoreSession treats the presence of DTFS_KEY as a saved
    * challenge and clears the table after reading it, so a challenge is resumed at most once.
    */
   private Hashtable savedState = new Hashtable(); // Hashtable<String, Object>
 
   /**
    * Set to true by finish and suspend; only setStopped clears it again.
    */
   private boolean stopped = false;
   
   public boolean sessionFlag = false;
   
   /**
    * -1 means not yet detected. getDetectionResult fills it on first use, and verifyDevice
    * overwrites it on every call.
    */
   private byte detectionResult = -1;
   
   /**
    * Current navigator
    */
   protected Navigator display;

   /**
    * Remembers which dialog is open while no state is set. 8 is the LATER/ALWAYS/NEVER choice and
    * 20 the first-run screen. 800 is a deactivation the user asked for, and 801 is a deactivation
    * forced by promptAuth for an unverified device. handleEvent and screen 46 branch on it.
    */
   private int stage;
   
   /**
    * The instance the flow works on. It is set from list choices, showSelection, restoreSession
    * and the stage-20 event, and cleared by suspend and several reset paths. setSessionTime and
    * the policy checks dereference it.
    */
   private Instance selectedDevice;
   
   /**
    * execute runs only after MessageValidator.validate has returned for the template.
    */
   public final void begin(MessageTemplate template) throws ErrorException {
      MessageValidator.validate(template);
      execute(template);
   }
   
   /**
    * Sets the current state of the given manager.
    * 
    * @param state {@link BaseState}
    */
   static BaseState assignState(FlowManager manager, BaseState state) {
     // Package-level static setter so FlowStarter can install a state from its own thread without
     // a public mutator.
     manager.currentState = state;
     return state;
   }

   /**
    * Executes the given template.
    * 
    * @param template The desired template
    * @throws ErrorException If an error occurred
    */
   public abstract void execute(MessageTemplate template) throws ErrorException;

   /**
    * Opens the given address through execute.
    */
   public final void openTarget(String url) throws ErrorException {
      // Builds a template holding only the URL and calls execute directly, so this path skips the
      // MessageValidator step that begin performs.
      execute(new MessageTemplate(url, null, null));
   }

   public abstract String getTitle();

   public abstract String getSubtitle();
   
   public abstract String getHeader();
   
   /**
    * When this is false, verifyDevice rejects multi-device configurations with CameraMandatory.
    */
   public abstract boolean requiresCamera();

   /**
    * When false, handleEvent, handleAction and dismiss return without doing anything,
    * onStateChanged included.
    */
   public abstract boolean isActive();
   
   public abstract void onStart();
   
   /**
    * Invoked at the end of each handleEvent and handleAction call made while active, and after
    * dismiss.
    */
   public abstract void onStateChanged();

   /**
    * @return A strict instance. An {@link IllegalStateException} is thrown if no instance  exists
    */
   public static FlowManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("AbstractFlowManager not initialized");
      }
      return instance;
   }
   
   /**
    * Restarts the countdown of a running idle timer, if there is one, and always restarts the
    * password timer. It throws like getInstance when no manager exists.
    */
   public static void reset() {
      if (getInstance().idleTimer != null) {
         getInstance().idleTimer.resetStartTime();
      }
      PasswordHolder.startTimer();
   }

   public static String getVersion() {
      return "4.5.1";
   }
   
   public static boolean isTestMode() {
      return false;
   }

   /**
    * With a state active, the navigator goes to the state's screen and the display field keeps its
    * old value. This mirrors getDisplay, so the two stay consistent.
    */
   public final void setDisplay(Navigator display) {
      if (currentState == null) {
         this.display = display;
      }
      else {
         this.currentState.setScreen(display);
      }
   }

   /**
    * Has no effect.
    */
   public final void setPaused(boolean isPaused) {
   }
   
   public final Navigator getDisplay() {
      return currentState == null ? display : currentState.getScreen();
   }
   
   /**
    * Handles an event of the current state or of the current stage.
    */
   public final void handleEvent(int eventId) {
      // Exceptions other than ErrorException are not caught here and skip onStateChanged.
      if (isActive()) {
         try {
            if (currentState != null) {
               currentState.onEvent(eventId);
            }
            else if (stage == 8) {
               if (eventId == 7) {
                  selectedDevice.setPolicy("NEVER");
                  Registry.getInstance().save();
               }
               else if (eventId == 6) {
                  selectedDevice.setPolicy("ALWAYS");
                  Registry.getInstance().save();
               }
               currentState = new MainState(display);
               currentState.start();
            }
            else if (stage == 20) {
               // Only event 17 reacts: it drops the stored password, takes the registry's active
               // instance and restarts authentication. Other events leave the first-run screen as
               // it is.
               if (eventId == 17) {
                  PasswordHolder.clear();
                  selectedDevice = Registry.getInstance().getActiveInstance();
                  currentState = new AuthState(display);
                  currentState.start();
               }
            } 
            else if (stage == 800 || stage == 801) {
               // Event 17 is the Yes choice of the dialog built for action 800. With biometrics
               // enabled, the block ends by throwing BiometricAuthenticationFailed, which the
               // outer catch shows as an ErrorScreen. A ProcessException raised inside it
               // dismisses the flow instead.
               if (eventId == 17) {
                  if (Utils.isBiometricEnabled()) {
                     try {
                        MessageBundle bundle = AppContext.getConfiguration().getLocale().getBundle();
                        Feedback.log();
                        String message = bundle.getTemplate("BiometricDescriptionMessage").getText();
                        throw new ErrorException(bundle.getError("BiometricAuthenticationFailed").getText());
                     } catch (ProcessException e) {
                        dismiss();
                     }
                  }
                  else if (Registry.getDeviceInfo().isReady()) {
                     display.show(Utils.passwordScreen());
                  }
                  else {
                     submitPassword("");
                  }
               }
               else if (stage == 801) {
                  promptAuth(true);
               }
            }
         }
         catch (ErrorException e) {
            // Errors from any stage branch or from the state end up as an ErrorScreen on the
            // navigator, after which onStateChanged still runs.
            display.show(new ErrorScreen(e));
         }
         onStateChanged();
      }
   }

   public final void dismiss() {
      if (isActive()) {
         // finish runs the back handling, and onStateChanged follows only while active.
         finish();
         onStateChanged();
      }
   }

   /**
    * Handles a back action on the current state or screen.
    */
   public final void finish() {
      try {
         // Set before the back handling, so the flag is raised even when an ErrorException
         // follows.
         stopped = true;
         if (currentState == null) {
            switch (display.getScreenId()) {
            case 0:
               display.goBack();
               break;
            case 3:
            case 6:
            case 7:
            case 8:
            case 18:
               // On screens 3, 6, 7, 8 and 18 back does nothing while locked. When no password is
               // required, the registry is pruned first: if any instance has available device
               // info, all instances are removed, otherwise the selected instance becomes active.
               // The registry is then saved and the selection cleared, and every unlocked case
               // ends in showActivation.
               if (!Utils.isLocked()) {
                  
                  if (!Utils.isPasswordRequired()) {
                     Vector devices = Registry.getInstance().getInstances().getItems();
                     
                     // Checks whether any device is available:
                     boolean anyAvailable = false;
                     
                     // The loop stops at the first available device, because the condition checks
                     // anyAvailable.
                     for (int i = 0; i < devices.size() && !anyAvailable; i++) {
                        DeviceInfo device = Registry.getDeviceInfo((Instance) devices.elementAt(i));
                        if (device != null && device.isAvailable()) {
                           anyAvailable = true;
                        }
                     }
                     
                     if (anyAvailable) {
                        Registry.getInstance().getInstances().getItems().removeAllElements();
                     }
                     else {
                        Registry.getInstance().getInstances().setActive(selectedDevice);
                     }
                     
                     Registry.getInstance().save();
                     
                     getInstance().selectedDevice = null;
                     selectedDevice = null;
                  }
                  
                  showActivation();
               }
               break;
            // Screen 35 is where verifyDevice navigates before throwing SVModified or
            // LocationServiceDisabled. Back from it returns to screen 0 and retries restoreSession
            // without rerunning verifyDevice.
            case 35:
               display.navigateTo(0);
               restoreSession();
               break;
            default:
               break;
            }
         }
         else {
            currentState.onBack();
         }
      } catch (ErrorException e) {
         // The false argument is the same flag handleAction passes for every error except
         // CameraPermissionRequired.
         display.show(Utils.buildErrorScreen(e, false));
      }
   }
   
   public final void retry() {
      if (currentState != null) {
         // Reloads whichever screen getDisplay would return.
         currentState.getScreen().reload();
      }
      else {
         display.reload();
      }
   }
   
   /**
    * Handles an action of the current state, or of the current screen identified by its id.
    */
   public final void handleAction(int actionId) {
      if (isActive()) {
         // Stopping the idle timer first means no timeout can fire while an action runs. The idle
         // timeout itself arrives here as action 0, and this call drops the finished timer. A new
         // one exists only after startTimer.
         stopTimer();
         try {
            if (currentState == null) {
               switch (display.getScreenId()) {
               case 0:
      
                  // Any action on screen 0 verifies the device. If verifyDevice throws an
                  // ErrorException, restoreSession is skipped and the catch below shows the error.
                  verifyDevice(false);
                  
                  restoreSession();
                  
                  break;
               case 1:
                  // Action 0 returns to the instance list when lists are used, clearing the
                  // selection so a new one can be picked.
                  if (actionId == 0) {
                     if (Utils.usesInstanceList()) {
                        selectedDevice = null;
                        display.show(Utils.listScreen());
                     }
                     else {
                        display.goBack();
                     }
                  }
                  else if (actionId == 8) {
                     // Reads the entry at the configuration's selected index and casts it to
                     // ActivationEntry, so the selected entry must be of that type here.
                     ActivationEntry entry = (ActivationEntry) AppContext.getConfiguration().getEntries().getItems().elementAt(
                           AppContext.getConfiguration().getEntries().getSelectedIndex()
                        );
                        // The choice dialog is offered at most once per session, because
                        // laterPrompted is static and only suspend resets it. It needs a selected
                        // device with policy LATER and a default entry. Otherwise MainState starts
                        // directly.
                        if (!laterPrompted && selectedDevice != null && selectedDevice.getPolicy().equals("LATER") && entry.isDefault()) {
                        laterPrompted = true;
                           // Stage 8 makes the dialog's choice come back through handleEvent
                           // rather than this method.
                           stage = 8;
                           ChoiceDialog dialog = new ChoiceDialog(entry.getTemplate("TDSChoiceMessage").getText());
                           dialog.addChoice(entry.getTemplate("TDSChoiceLater").getText(), 5);
                           dialog.addChoice(entry.getTemplate("TDSChoiceAlways").getText(), 6);
                           dialog.addChoice(entry.getTemplate("TDSChoiceNever").getText(), 7);
                           display.show(dialog);
                        }
                        else {
                           currentState = new MainState(display);
                           currentState.start();
                        }
                     }
                  else if (actionId == 28) {
                     currentState = new InstanceSelector(display);
                     currentState.start();
                  }
                  else if (actionId == 9) {
                     display.show(Utils.homeScreen());
                  }
                  else if (actionId == 20) {
                     // Stage 20 routes event 17 on the first-run screen through handleEvent.
                     stage = 20;
                     display.show(Utils.firstRunScreen());
                  }
                  else if (actionId >= 100 && actionId < 200) {
                     currentState = new ChallengeState(display, actionId - 100);
                     currentState.start();
                  }
                  else if (actionId >= 600 && actionId < 700) {
                     display.show(Utils.entryScreen((ItemEntry) AppContext.getConfiguration().getEntries().getItems().elementAt(actionId - 600), 44));
                  }
                  break;
               case 2:
                  switch (actionId) {
                  case 0:
                     // Action 0 on screen 2 re-enters continueFlow allowing authentication, the
                     // same as screen 44.
                     continueFlow(true);
                     break;
                  case 11:
                     display.show(Utils.providerInfoScreen());
                     break;
                  case 12:
      
                     // Builds one info item per registry instance when several exist, otherwise a
                     // single default item.
                     Vector items = new Vector();
      
                     if (Utils.hasMultipleInstances()) {
                        Vector instances = Registry.getInstance().getInstances().getItems();
                        for (int i = 0; i < instances.size(); i++) {
                           items.addElement(Utils.instanceItem((Instance) instances.elementAt(i)));
                        }
                     }
                     else items.addElement(Utils.defaultItem());
      
                     display.show(Utils.deviceInfoScreen(items));
                     
                     break;
                  case 13:
                     display.show(Utils.changePasswordScreen());
                     break;
                  case 14:
                     currentState = new AuthState(display);
                     currentState.start();
                     break;
                  case 15:
                     display.show(Utils.manualTimeScreen());
                     break;
                  case 16:
                     // The WaitState is created and shown without becoming currentState, so the
                     // next action is still dispatched by screen id.
                     new WaitState(display).showWait(AppContext.getConfiguration().getLocale().getFallbackBundle().getTemplate("GetServerTimeWaitMessage").getText());
                     break;
                  case 19:
                     currentState = new PasswordState(display);
                     currentState.start();
                     break;
                  case 26:
                     currentState = new ManageState(display);
                     currentState.start();
                     break;
                  case 27:
                     currentState = new MaintenanceState(display);
                     currentState.start();
                     break;
                  case 400:
                     display.show(Utils.languageScreen());
                     break;
                  case 800:
                     // Stage 800 lets the Yes(17)/No(0) dialog or the deactivation screen tell
                     // later that the user asked for this deactivation.
                     stage = 800;
                     if (Utils.isBiometricEnabled()) {
                        MessageBundle bundle = AppContext.getConfiguration().getLocale().getBundle();
                        String message = bundle.getTemplate("DeactivationMessage").getText();
                        ChoiceDialog dialog = new ChoiceDialog(message);
                        dialog.addChoice(bundle.getLabel("Yes").getText(), 17);
                        dialog.addChoice(bundle.getLabel("No").getText(), 0);
                        display.show(dialog);
                     }
                     else {
                        display.show(Utils.deactivationScreen());
                     }
                     break;

                  default:
                        // Actions 700 to 799 pick locale entries by actionId - 700, so 705 shows
                        // entry 5 on screen 45.
                        if (actionId >= 700 && actionId < 800) {
                           display.show(Utils.entryScreen((ItemEntry) AppContext.getConfiguration().getLocale().getEntries().elementAt(actionId - 700), 45));
                        }
                  }
                  break;
               case 3:
      
                  // Action 0 discards the form. Any other action stores fields 0, 1 and 14, and
                  // both paths return home.
                  if (actionId != 0) {
                     Utils.storeEntry(
                           display.getFieldValue(0),
                           display.getFieldValue(1), 
                           display.getFieldValue(14));
                  }
                  display.show(Utils.homeScreen());
                  break;
               case 4:
                  display.show(Utils.homeScreen());
                  break;
               case 5:
                  if (actionId == 0) {
                     display.goBack();
                  }
                  else {
                     Registry.getInstance().getInstances().setTermsAccepted(true);
                     Registry.getInstance().save();
                     showSelection();
                  }
                  break;
               case 13:
                  display.show(Utils.homeScreen());
                  break;
               case 22:
                  
                  if (actionId != 0) {
                     // The input is read as milliseconds and divided by 1000 before conversion, so
                     // 90000 passes 90. Non-numeric input is refused with
                     // CouldNotInitializeServerTime.
                     long value;
                     try {
                        value = Long.parseLong(display.getFieldValue(10));
                     } catch (NumberFormatException e) {
                        throw new ErrorException("CouldNotInitializeServerTime",
                           AppContext.getInstance().getStrings().getError("CouldNotInitializeServerTime").getText());
                     }
                     long seconds = Utils.toSeconds(value / 1000);
                     // setSessionTime dereferences selectedDevice, so this path expects an
                     // instance to be selected.
                     FlowManager.getInstance().setSessionTime(seconds);
                     Registry.getInstance().save();
                  }
                  
                  display.show(Utils.homeScreen());

                  break;
               case 29:
                  
                  // The stored password is dropped for every action on screen 29, before any
                  // branch is taken.
                  PasswordHolder.clear();
                  
                  if (actionId == 0) {
                     display.goBack();
                  }
                  else if (actionId == 25) {
                     selectedDevice = null;
                     
                     if (Utils.isMultiDevice()) {
                        currentState = new ActivationState(display);
                     }
                     else {
                        currentState = new AuthState(display);
                     }
                     
                     currentState.start();
                  }
                  else if (actionId == 20) {
                     stage = 20;
                     display.show(Utils.firstRunScreen());
                  }
                  else if (actionId == 21) {
                     selectedDevice = Registry.getInstance().getInstances().getLast();
                     promptAuth(true);
                  }
                  else {
                     selectedDevice = (Instance) Registry.getInstance().getInstances().getItems().elementAt(actionId - 300);
                     promptAuth(false);
                  }
                  break;
               case 31: 

                  if (actionId == 0) {
                     display.show(Utils.homeScreen());
                     break;
                  }
                  
                  // Language rows are indexed by actionId - 400, and column 0 holds the identifier
                  // that is saved. For example, 401 picks row 1. The storage is reloaded after
                  // saving, before the home screen is built.
                  String identifier = AppContext.getStorage().getRows()[actionId - 400][0];
                  
                  Registry.getInstance().getInstances().setLanguage(identifier);
                  Registry.getInstance().save();
                  
                  AppContext.getStorage().reload();
                  
                  display.show(Utils.homeScreen());
                  
                  break;
               case 44:
                  continueFlow(true);
                  break;
               case 45:
                  display.show(Utils.homeScreen());
                  break;
               case 46:
                  
                  // Cancel on the password screen goes home for a deactivation the user asked for
                  // (stage 800). In every other stage it goes back to promptAuth(true).
                  if (actionId == 0) {
                     
                     if (stage == 800) {
                        display.show(Utils.homeScreen());
                     }
                     else {
                        promptAuth(true);
                     }
                  }
                  else {
                     submitPassword(display.getFieldValue(2));
                  }
                  break;
               default:
                  break;
               }
            }
            else {
               currentState.onAction(actionId);
            }
         }
         catch (ErrorException e) {
            // Only CameraPermissionRequired gets the error screen variant built with true.
            if ("CameraPermissionRequired".equals(e.getCode())) {
               display.show(Utils.buildErrorScreen(e, true));
            }
            else {
               display.show(Utils.buildErrorScreen(e, false));
            }
         }
         onStateChanged();
      }
   }

   /**
    * Verifies the current device status
    */
   final void verifyDevice(boolean repair) {
      try {
         
         // The registry and storage are reset and reloaded first, so the later checks read fresh
         // data.
         Registry.getInstance().reset();
         AppContext.getStorage().reload();
   
         Configuration configuration = AppContext.getConfiguration();
   
         // Overwrites any earlier result on each call. A result of 2 aborts verification only when
         // the policy's root action is "block".
         detectionResult = detectRoot();
   
         SecurityPolicy policy = configuration.getPolicy();
         
         if (detectionResult == 2 && "block".equals(policy.getRootAction())) {
            throw new ErrorException(
                  "RootDetection",
                  policy.getError("RootDetection").getText()
            );
         }
         
         /*
          * Unmark the marked instances.
          */
         Feedback.log();
         Vector items = Registry.getInstance().getInstances().getItems();
         
         // Walks the instances backwards, clears every marked flag and saves once after the loop.
         for (int i = items.size()-1; i >= 0; i--) {
            
            if (((Instance) items.elementAt(i)).isMarked()) {
               ((Instance) items.elementAt(i)).setMarked(false);
               
               DeviceInfo device = Registry.getDeviceInfo((Instance) items.elementAt(i));
               
               Feedback.log();
               device.getSerial();
            }
         }
   
         Registry.getInstance().save();
         
         DeviceData data = configuration.getDeviceData();
         
         /*
          * Multi-device checks
          */
         if (Utils.isMultiDevice()) {
            
            // Multi-device mode requires camera support and a configured key that converts from
            // hex and passes isKeyValid. Either failure stops verification before the location and
            // settings checks.
            Resources resources = data.getResources();
            
            if (!requiresCamera()) {
               throw new ErrorException(
                     "CameraMandatory",
                     resources.getError("CameraMandatory").getText()
               );
            }
   
            
            byte[] key = Utils.fromHex(data.getKey());
            
            if (!Utils.isKeyValid(new DeviceInfo(key))) {
               throw new ErrorException(
                     "MultiDeviceActivationCryptoApplicationIndexIncorrect",
                     resources.getError("MultiDeviceActivationCryptoApplicationIndexIncorrect").getText()
               );
            }
         }
         
         GeolocationManager manager = GeolocationManager.getInstance();
         LocationRequest request = AppContext.getConfiguration().getSettings().getLocationRequest();
         
         // The fetch runs on its own thread and is not awaited. Its outcome only reaches
         // GeolocationManager's status and located fields, and the availability check below does
         // not depend on it.
         if (request.isRequired()) {
            new Thread(new LocationFetchTask(manager, request)).start();
         }
         
         Sensors.getInstance().start();

         Registry registry = Registry.getInstance();
         registry.refresh();
   
         ServiceSettings settings = configuration.getSettings();
         
         // When the settings have changed and the first instance's serial, converted to hex,
         // differs from the configured key, all instances are removed, the active one is cleared
         // and the registry is saved before screen 35 is shown and SVModified is thrown. An empty
         // instance list skips this check.
         if (settings.hasChanged()) {
            
            InstanceList instanceList = registry.getInstances();
            Vector instances = instanceList.getItems();
   
            if (instances.size() > 0) {
               if (!Utils.toHex(((Instance) instances.firstElement()).getSerialBytes()).equals(data.getKey())) {
   
                  instanceList.getItems().removeAllElements();
                  instanceList.setActive(null);
                  registry.save();
                  
                  display.navigateTo(35);
                  throw new ErrorException(
                        "SVModified", 
                        settings.getMessage("SVModified").getText()
                  );
   
               }
            }
         }
         
         if (settings.getLocationRequest().isRequired()) {
            // With repair false, as on screen 0, a required but unavailable location service moves
            // to screen 35 and fails with LocationServiceDisabled.
            if (!repair && !manager.isAvailable()) {
               display.navigateTo(35);
               throw new ErrorException(
                              "LocationServiceDisabled",
                              settings.getMessage("LocationServiceDisabled").getText()
               );
            }
         }
   
      } catch (Throwable e) {
         // Every Throwable leaves verifyDevice unchanged. ErrorException reaches handleAction's
         // catch, and anything else propagates out of handleAction.
         throw rethrow(e);
      }
   }
   
   /**
    * Rethrows the given throwable unchanged.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
      // without wrapping. The RuntimeException return type only lets callers write "throw
      // rethrow(e)", and the method never returns normally.
      throw (T) thrown;
   }
   
   /**
    * Resumes a saved challenge, or continues with the device selection.
    */
   private void restoreSession() {
      if (savedState.containsKey("DTFS_KEY")) {
         
         // suspend stored the index as a String, so it is parsed back here.
         int index = Integer.parseInt((String)savedState.get("ACTION_INDEX_KEY"));
         String serial = (String) savedState.get("SERIAL_KEY");
         
         Instance instance = null;
         
         Vector list = Registry.getInstance().getInstances().getItems();
         // Stops at the first instance whose device serial matches; one without device data never
         // matches. With no match, selectedDevice becomes null.
         for (int i = 0; instance == null && i < list.size(); i++) {
            DeviceInfo device = Registry.getDeviceInfo((Instance) list.elementAt(i));
            instance = device != null && serial.equals(device.getSerial()) ? (Instance) list.elementAt(i) : instance;
         }

         selectedDevice = instance;
         
         // The challenge data are read before the table is cleared, and the ChallengeState is
         // rebuilt with the saved index and data.
         String[] dtfs = (String[]) savedState.get("DTFS_KEY");
         savedState.clear();

         currentState = new ChallengeState(display, index, dtfs);
         currentState.start();
      }
      else {
         // Without a required check, terms not yet accepted are taken as accepted. With a
         // required check and terms not yet accepted, the terms screen is shown instead of the
         // selection.
         if (!AppContext.getConfiguration().getApplication().isCheckRequired() && !Registry.getInstance().getInstances().isTermsAccepted()) {
            Registry.getInstance().getInstances().setTermsAccepted(true);
            Registry.getInstance().save();
         }
         if (AppContext.getConfiguration().getApplication().isCheckRequired() && !Registry.getInstance().getInstances().isTermsAccepted()) {
            
            display.show(Utils.termsScreen());
            
         }
         else {
            showSelection();
         }
      }
   }

   private void showSelection() {

      // In list mode an empty registry leads straight to activation. Otherwise an instance is
      // auto-selected only when exactly one exists, and with zero or several the previous
      // selection is kept before promptAuth(true).
      Vector instances = Registry.getInstance().getInstances().getItems();

      if (Utils.usesInstanceList()) {
         if (instances.size() > 0) {
            display.show(Utils.listScreen());
         }
         else {
            showActivation();
         }
      }
      else {
         if (instances.size() == 1) {
            selectedDevice = (Instance) instances.elementAt(0);
         }
         promptAuth(true);
      }
   }
   
   private void promptAuth(boolean auto) {
      // Missing or inactive device info sends the user to activation instead of authentication.
      DeviceInfo info = Registry.getDeviceInfo();
      if (info != null && info.isActive()) {
         
         boolean unverified;
         
         // With several instances, verification is read from the first instance in the list;
         // otherwise it is read from the selected device.
         if (Utils.hasMultipleInstances()) {
            unverified = !((Instance) Registry.getInstance().getInstances().getItems().elementAt(0)).isVerified();
         }
         else {
            unverified = !FlowManager.getInstance().selectedDevice.isVerified();
         }
         
         if (unverified && Utils.isCheckEnabled()) {
            // An unverified device with checks enabled is marked pending and saved, and the
            // deactivation screen opens at stage 801. Cancel there and events other than 17 lead
            // back to promptAuth.
            stage = 801;
            selectedDevice.setPending(true);
            Registry.getInstance().save();
            display.show(Utils.deactivationScreen());
         }
         else if (!Utils.isMultiDevice() && !Utils.isSecureMode() && "ALWAYS".equals(selectedDevice.getPolicy())) {
            currentState = new MainState(display);
            currentState.start();
         }
         else {
            startAction(auto);
         }
      }
      else {
         showActivation();
      }
   }

   /**
    * @param field {@link String}
    */
   private void submitPassword(String field) throws ErrorException {
      try {
         MessageBundle bundle = AppContext.getConfiguration().getLocale().getBundle();
   
         // Checks run in order: an empty field fails first when it is required, then the character
         // rules, then checkPassword. A ProcessException from the checks or logging dismisses the
         // flow, while ErrorExceptions reach the caller's error screen.
         if (Utils.isEmpty(field) && Utils.isRequiredField()) {
            throw new ErrorException(
               bundle.getError("PasswordEmpty").getText()
            );
         }
         else if (Utils.hasCharacterRules() && !Utils.isValidChars(field)) {
            throw new ErrorException(
               bundle.getError("PasswordCharactersInvalid").getText()
            );
         }
         else {
            if (Utils.hasMultipleInstances()) {
               Utils.checkPassword(field, bundle, true);
            }
            else {
               Registry.getDeviceInfo();
               Utils.checkPassword(field, bundle);
            }
   
            Feedback.log();
            String message = bundle.getTemplate("BiometricDescriptionMessage").getText();
            throw new ErrorException(bundle.getError("BiometricAuthenticationFailed").getText());
         }
      } catch (ProcessException e) {
         dismiss();
      }
   }

   /**
    * Shows the instance list
    */
   public final void showInstallation() {
      display.show(Utils.listScreen());
   }
   
   public final void selectDefault() {
      startAction(false);
   }
   
   /**
    * @param auto Indicates whether the default token must be selected if it exists
    */
   private void startAction(boolean auto) {
      
      // Finds the first entry matching the selected name whose type-specific test passes.
      // TokenEntry matches on its token, ActivationEntry on its name, and ServerEntry on its name
      // only in secure mode. An empty name leaves index at -1.
      Vector items = AppContext.getConfiguration().getEntries().getItems();
      String selected = AppContext.getConfiguration().getEntries().getSelectedName();
      
      int index = -1;
      
      if (!Utils.isEmpty(selected)) {
         for (int i = 0; i < items.size(); i++) {
            Object object = items.elementAt(i);
            if (object instanceof TokenEntry) {
               TokenEntry entry = (TokenEntry) object;
               if (selected.equals(entry.getToken()) && Utils.isTokenUsable(entry)) {
                  index = i;
                  break;
               }
            }
            else if (object instanceof ActivationEntry) {
               ActivationEntry entry = (ActivationEntry) object;
               if (selected.equals(entry.getName()) && Utils.isEntryUsable(entry)) {
                  index = i;
                  break;
               }
            }
            else if (object instanceof ServerEntry && selected.equals(((ServerEntry) object).getName()) && Utils.isSecureMode()) {
               index = i;
               break;
            }
         }
      }
      
      // Only an automatic call with a match starts something directly. A token opens its
      // challenge, a server entry opens the instance selector, and an activation entry marks LATER
      // as already offered. Every other case ends in continueFlow(false), which shows the main
      // screen.
      if (auto && index != -1) {
         Object object = AppContext.getConfiguration().getEntries().getItems().elementAt(index);
         if (object instanceof TokenEntry) {
            currentState = new ChallengeState(display, index);
            currentState.start();
         }
         else if (object instanceof ServerEntry) {
            currentState = new InstanceSelector(display);
            currentState.start();
         }
         else {
            laterPrompted = true;
            continueFlow(true);
            // FlowStarter replaces currentState with a MainState from a separate thread after
            // continueFlow has run on this one.
            new FlowStarter(this).start();
         }
      }
      else {
         continueFlow(false);
      }
   }
   
   public final void retryAction() {
      continueFlow(true);
   }

   /**
    * Starts the main flow.
    * @param backAction Indicates whether the authentication may be prompted
    */
   public final void continueFlow(boolean backAction) {
      
      // Authentication is prompted again only when backAction is true and all five Utils checks
      // pass. continueFlow(false) therefore always shows the main screen.
      if (backAction && Utils.canContinue() && !Utils.isBlocked()
            && !Utils.isRestricted()
            && !Utils.isSuspended()
            && !Utils.isChecked()) {
         promptAuth(true);
      } else {
         display.show(Utils.mainScreen());
      }
   }

   /**
    * Shows the activation form
    */
   public final void showActivation() {
      // Multi-device mode uses ActivationState; otherwise the authentication state opens
      // activation.
      if (Utils.isMultiDevice()) {
         currentState = new ActivationState(display);
      } else {
         currentState = new AuthState(display);
      }
      currentState.start();
   }
   
   /**
    * Shows the home screen
    */
   public final void showHome() {
      display.show(Utils.homeScreen());
   }
   
   /**
    * Launches the activation for a given entry.
    * 
    * @param message Activation message
    * @param display {@link Navigator}
    * @throws ErrorException if an internal error occurred      
    */
   public final void activate(ActivationMessage message, Navigator display) throws ErrorException {
      // The saved challenge is dropped and the view reset before the new ActivationState is
      // created on the new navigator. activateInstance is then reached through the singleton's
      // currentState.
      savedState.clear();
      setViewAndReset(display);
      currentState = new ActivationState(this.display);
      ((ActivationState) getInstance().currentState).activateInstance(message);
   }

   /**
    * Starts the security timer.
    * 
    * Has no effect if the timer was already started.
    */
   public final void startTimer() {
      try {
         // A timer starts only with a stored password, monitoring enabled and a ready device. An
         // existing timer is kept, so repeated calls do not create a second thread.
         boolean canStart = PasswordHolder.hasPassword()
            &&
               AppContext.getConfiguration().getSettings().getMonitoring().isEnabled()
                  &&
                     Registry.getDeviceInfo().isReady();
         
         if (canStart && idleTimer == null) {
            idleTimer = new IdleTimer(this);
            idleTimer.start();
         }
         
      } catch (ErrorException e) {
         display.show(Utils.buildErrorScreen(e, false));
      }
   }

   /**
    * Interrupts the security timer.
    */
   private void stopTimer() {
      // IdleTimer overrides interrupt to set its cancelled flag. The thread then leaves its
      // one-second loop at the next check without calling handleAction.
      if (idleTimer != null) {
         idleTimer.interrupt();
         idleTimer = null;
      }
   }

   /**
    * Thread running the security timer.
    */
   private IdleTimer idleTimer;
   
   /**
    * Whether the LATER choice has already been offered.
    */
   private static boolean laterPrompted = false;
   
   public final void setViewAndReset(Navigator display) {
      // Clearing the state makes getDisplay return this navigator and restores screen-id dispatch.
      this.display = display;
      this.currentState = null;
   }

   /**
    * Returns the current state.
    */
   public final BaseState getState() {
      return currentState;
   }
   
   public final void setState(BaseState state) {
      currentState = state;
   }
   
   public final boolean isStopped() {
      return stopped;
   }
   
   public final void setStopped(boolean stopped) {
      this.stopped = stopped;
   }

   public final Instance getSelected() {
      return selectedDevice;
   }

   /**
    * @return the remaining time for the selected device or the device group.
    */
   public final long getRemainingTime() {
      // Without a selection, the group's time is read as for a non-default instance.
      boolean current = selectedDevice == null ? false : selectedDevice.isDefault();
      return Registry.getInstance().getInstances().getTimeLeft(current);
   }

   /**
    * Sets the remaining time of the current session.
    * @param time Remaining time
    */
   public final void setSessionTime(long time) {
      // Throws NullPointerException when no instance is selected, because isDefault is called on
      // selectedDevice.
      Registry.getInstance().getInstances().setTime(time, selectedDevice.isDefault());
   }

   public final void setSelected(Instance instance) {
      this.selectedDevice = instance;
   }
   
   public final byte getDetectionResult() throws ErrorException {
      if (detectionResult == -1) {
         detectionResult = detectRoot();
      }
      return detectionResult;
   }
   
   /**
    * A result of 2 together with a "block" root action makes verifyDevice fail. A result of -1 is
    * the unset marker, so getDetectionResult would call this again.
    */
   public abstract byte detectRoot() throws ErrorException;
   
   /**
    * Saves a pending challenge if possible and clears the session.
    */
   public final void suspend() {
      // A challenge is saved only when the settings allow suspension, the current state is a
      // ChallengeState showing screen 6, and that state has challenge data. restoreSession later
      // matches the stored serial against registry devices.
      if (AppContext.getConfiguration().getSettings().isSuspendable()
            && this.currentState instanceof ChallengeState
               && this.currentState.getScreen().getScreenId() == 6) {
         try {
            if (((ChallengeState) this.currentState).hasDtfs()) {
               savedState.clear();
               
               DeviceInfo device = Registry.getDeviceInfo();
               savedState.put("SERIAL_KEY", device.getSerial());
               savedState.put("DTFS_KEY", ((ChallengeState) this.currentState).readDtfs());
               savedState.put("ACTION_INDEX_KEY", Integer.toString(((ChallengeState) this.currentState).getIndex()));
            }
         }
         catch (ErrorException e) {
            display.show(new ErrorScreen(e));
         }
      }
      
      // Session caches, the subclass hook, the password and both timers are cleared before the
      // fields. laterPrompted is reset so the LATER dialog can appear again, and display becomes
      // null until a new navigator is supplied.
      SessionCache.clear();
      onSessionEnd();
      PasswordHolder.clear();
      PasswordHolder.stopTimer();
      stopTimer();
      
      this.stopped = true;
      laterPrompted = false;
      this.selectedDevice = null;
      currentState = null;
      this.display = null;
   }
   
   /**
    * Called by suspend after SessionCache.clear and before the password and timers are cleared.
    */
   public abstract void onSessionEnd();
}
