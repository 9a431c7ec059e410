package unnamed;

/**
 * Provides timeout-based storage for the user's password.
 */
public final class PasswordHolder {

    // The time the user can idle for before the password is cleared
    private final int timeoutSeconds =
        AppContext.getSettings().getGeneral()
            .getPasswordSettings().getTimeoutSeconds();

    // The password store
    private static byte[] password;

    // A thread that checks frequently to see if the password times out
    private static PasswordExpiryThread timer;

    /**
     * The timeout is read when a holder is constructed. startTimer makes a new holder for each new
     * thread, so every thread uses the setting current at its start.
     */
    static int getTimeout(PasswordHolder holder) {
        return holder.timeoutSeconds;
    }

    /**
     * Private constructor as there is no need to instantiate PasswordHolder.
     */
    private PasswordHolder() {
    }

    public static synchronized boolean hasPassword() {
        return password != null;
    }

    /**
     * Wipes the stored password and its associated timer.
     */
    public static synchronized void clear() {
        // The bytes are zeroed before the reference is dropped. The timer is stopped, so it cannot
        // clear a password stored later.
        if (password != null) {
            for (int i = 0; i < password.length; i++) {
                password[i] = (byte)0;
            }
            password = null;
            stopTimer();
        }
    }

    /**
     * Stores a password and starts the expiry timer.
     * @param pass the password to store
     * @throws ErrorException if there was a problem encrypting the password
     */
    public static synchronized void storePassword(String pass) throws ErrorException {
        if (Utils.isEmpty(pass)) {
            // If the password is empty or null, don't bother storing it
            return;
        }

        if (!AppContext.getSettings()
            .getGeneral().getPasswordSettings()
                .isStoreEnabled()) {
            // If the password isn't configured to be stored, don't bother storing it
            return;
        }

        // The same diversifier string and mode byte must be used in retrievePassword. getBytes and
        // new String both use the platform default charset, so the round trip relies on it being
        // unchanged.
        PasswordHolder.password = KeyManager.getInstance().encryptFixed(pass.getBytes(), "GLOBAL PASSWORD DIVERSIFIER.", (byte) 3);

        // Start the timer that will clear the password if idle.
        startTimer();
    }

    /**
     * Checks to see if a password stored and return it if so.
     * @return the stored password, or null if one is not present.
     * @throws ErrorException
     */
    public static synchronized String retrievePassword() throws ErrorException {
        if (password == null) {
            return null;
        } else {
            // These arguments mirror storePassword to get back the original bytes.
            return new String(KeyManager.getInstance().encrypt(password, "GLOBAL PASSWORD DIVERSIFIER.", (byte) 3));
        }
    }

    /**
     * Starts (or resets) the expiry timer.
     */
    public static synchronized void startTimer() {

        // Don't do anything if password storage is turned off
        if (AppContext.getSettings() == null ||
            (!AppContext.getSettings()
                .getGeneral().getPasswordSettings()
                    .isStoreEnabled())) {
            return;
        }

        // If no password is stored, don't bother starting the timer
        if (password == null) {
            return;
        }

        // If there's an existing timer...
        if (timer != null && timer.isAlive()) {
            // ...just reset that timer
            timer.resetTimer();
        }
        else {
            // Reusing a live thread keeps at most one timer. A dead or missing one is replaced.
            timer = new PasswordExpiryThread(new PasswordHolder());
            timer.start();
        }
    }

    /**
     * Stops the expiry timer.
     */
    public static synchronized void stopTimer() {
        // This marks the thread stopped, so it exits without clearing. The stored password stays.
        if (timer != null) {
            timer.interrupt();
            timer = null;
        }
    }

}
