package unnamed;

import android.util.Log;

/**
 * Stand-in for the device's feedback hardware (vibration, biometric prompt), which is not here:
 * it only logs what would be signalled.
 */
public final class Feedback {

    private Feedback() {
    }

    public static void log() throws ProcessException {
        Log.i("Feedback", "prompt");
    }

    public static void signalFailure() throws ProcessException {
        Log.i("Feedback", "failure");
    }
}
