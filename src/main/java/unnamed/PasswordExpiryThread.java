package unnamed;

/**
 * Thread used to time how long the password has been idling, and clear if
 * the timeout period has been exceeded.
 */
final class PasswordExpiryThread extends Thread {

    /**
     * The thread polls once a second. interrupt() is overridden to only set a flag, so a stop
     * takes effect within about a second.
     */
    private final PasswordHolder holder;
    private volatile boolean isStopped = false;
    private volatile long lastActiveTime = System.currentTimeMillis();

    /**
     * Instantiates the object.
     */
    public PasswordExpiryThread(PasswordHolder holder) {
        this.holder = holder;
    }

    /**
     * Resets the timeout period.
     */
    public final void resetTimer() {
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Main thread body. Waits until the timeout period expires, then clears
     * the password unless the thread was stopped.
     */
    @Override
    public final void run() {
        long elapsed;

        for(;;) {
            // Elapsed time is counted in whole seconds: with a 300-second timeout, clearing
            // happens once 300 idle seconds have passed.
            elapsed = (System.currentTimeMillis() - lastActiveTime) / 1000;

            if (elapsed >= PasswordHolder.getTimeout(holder) || isStopped) {
                break;
            }

            try {
                sleep(1000);
            } catch (InterruptedException ire) {
                // Since interrupt() below only sets the flag, only an interruption from another
                // source reaches this catch.
                if (!isStopped) { // manual interruption means we should not clear...
                    PasswordHolder.clear();
                }
                return;
            }
        }

        // Leaving the loop because of a stop keeps the password. Leaving it on timeout clears it.
        if (!isStopped) {
            PasswordHolder.clear();
        }
    }
    
    @Override
    public final void interrupt() {
        isStopped = true;
    }

}
