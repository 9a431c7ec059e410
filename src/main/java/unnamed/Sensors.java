package unnamed;

import android.util.Log;

/**
 * Stand-in for the device's motion sensors, which are not here: start only logs.
 */
public final class Sensors {
    private static final Sensors instance = new Sensors();

    public static Sensors getInstance() {
        return instance;
    }

    public void start() {
        Log.i("Sensors", "start");
    }
}
