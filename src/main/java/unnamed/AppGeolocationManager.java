package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Vector;

/**
 * Location through the Android location service.
 */
final class AppGeolocationManager extends GeolocationManager {
    private final LocationManager locations;

    AppGeolocationManager(Context context) {
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        instance = this;
    }

    protected boolean isAvailable() {
        return locations.isProviderEnabled(LocationManager.GPS_PROVIDER) || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Waits for a location of the given providers that is at most time seconds old.
     *
     * @return whether one came within wait seconds
     * @throws LocationException when no provider is on, or the app may not read the location
     */
    protected boolean fetchLocation(int time, int wait, Vector capabilities) throws LocationException {
        long end = System.currentTimeMillis() + wait * 1000L;
        try {
            do {
                boolean enabled = false;
                for (int i = 0; i < capabilities.size(); i++) {
                    String provider = (String) capabilities.elementAt(i);
                    if (locations.isProviderEnabled(provider)) {
                        enabled = true;
                        Location location = locations.getLastKnownLocation(provider);
                        if (location != null && System.currentTimeMillis() - location.getTime() <= time * 1000L) {
                            return true;
                        }
                    }
                }
                if (!enabled) {
                    throw new LocationException("no location provider is on");
                }
                Thread.sleep(200);
            } while (System.currentTimeMillis() < end);
        } catch (SecurityException e) {
            throw new LocationException(e.getMessage());
        } catch (InterruptedException e) {
            throw new LocationException(e.getMessage());
        }
        return false;
    }
}
