package unnamed;

/**
 * Shows screens and reads what the user typed.
 */
public interface Navigator {

    /**
     * Shows a screen. An overlay (dialog, error or wait screen) goes over the current screen and
     * leaves its id and field values as they are.
     */
    void show(Screen screen);

    int getScreenId();

    /**
     * @return the current text of the field with the given code, or "" when it is not shown
     */
    String getFieldValue(int field);


    /**
     * Leaves the application.
     */
    void goBack();

    /**
     * Shows one of the plain screens the navigator builds itself: 0 (start) or 35 (warning).
     */
    void navigateTo(int id);

    /**
     * Shows the current screen again.
     */
    void reload();

    /**
     * Returns to the screen shown before the current one.
     */
    void continueNavigation();
}
