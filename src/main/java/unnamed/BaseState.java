package unnamed;

import java.util.Hashtable;

/**
 * This class serves as the base class for all state machine classes.
 */
public abstract class BaseState {
	/**
	 * Per-state storage that carries messages and results across screens. exitToScreen clears it.
	 */
	private Hashtable values;
	protected Navigator screen;

	/**
	 * Constructs an instance of <code>BaseState</code>.
	 * 
	 * @param screen The navigator this state shows its screens on
	 */
	public BaseState(Navigator screen) {
		this.values = new Hashtable();
		this.screen = screen;
	}
    
	/**
	 * Starts the execution of the action which represents this state.
	 */
    public void start() {
        execute();
    }

	/**
	 * Executes the action which represents this state.
	 */
	protected abstract void execute();

	/**
	 * Handles the action identified by the given code.
	 * 
	 * @param action Code of the action
	 */
	public abstract void onAction(int action);
	
	/**
	 * Handles the event identified by the given code.
	 * 
	 * @param event Code of the event
	 */
	public void onEvent(int event) { }
	
	/**
	 * Handles the Back action.
	 */
	public void onBack() {
		// Back ends the flow only when the session is no longer valid; otherwise it does nothing
		// here.
		try {
			if (!Utils.isSessionValid()) {
				exitToScreen();
				FlowManager.getInstance().finish();
			}
		} catch (ErrorException error) {
			screen.show(Utils.buildErrorScreen(error, false));
		}
	}
	
	/**
	 * Clears the stored values and hands the screen back to the flow manager.
	 */
	public final void exitToScreen() {
		// Clearing first keeps stored messages and OTP results from outliving the state.
		values.clear();
		FlowManager.getInstance().setViewAndReset(screen);
	}
	
	/**
	 * Sets the screen.
	 * 
	 * @param screen The new screen
	 */
	public final void setScreen(Navigator screen) {
		this.screen = screen;
	}
	
	/**
	 * Returns the screen.
	 * 
	 * @return The screen.
	 */
	public final Navigator getScreen() {
		return screen;
	}

	/**
	 * Returns the values.
	 * 
	 * @return The values.
	 */
	public final Hashtable getValues() {
		return values;
	}
	
	/**
	 * Restarts the execution.
	 */
	public final void restart() {
		// Unlike start, this skips any geolocation check a subclass adds in start.
		execute();
	}

	/**
	 * Executes this state, first showing the geolocation wait screen when the
	 * geolocation manager reports a status of 0.
	 */
	public final void startWithGeolocation() {
		if (GeolocationManager.getInstance().getStatus() == 0) {
			new GeolocationScreen(screen).show(AppContext.getInstance().getStrings().getMessage("GeolocationWaitMessage").getText());
		} else {
			execute();
		}
	}
}
