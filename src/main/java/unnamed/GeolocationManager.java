package unnamed;

import java.util.Vector;

/**
 * <p>
 * Singleton Geolocation Manager
 * </p>
 */
public abstract class GeolocationManager {

   /**
    * The singleton instance
    */
   protected static GeolocationManager instance;
   
   /**
    * Written directly by LocationFetchTask, which is in the same package.
    */
   protected int status;
   
   /**
    * Whether fetchLocation found a location. It is false during a fetch and after a failure.
    */
   private boolean located;
   
   /**
    * Stores the result of a location request on the given manager.
    */
   static boolean setLocated(GeolocationManager manager, boolean located) {
      manager.located = located;
      return located;
   }
   
   /**
    * @return A never {@code null} instance. An {@link IllegalStateException} is thrown if no instance  exists
    */
   public static GeolocationManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("AbstractGeolocationManager not initialized");
      }
      return instance;
   }

   /**
    * @return The status of the last location request: 0 while running, 1 if it failed, 2 if it completed
    */
   public final int getStatus() {
      return status;
   }

   /**
    * @return The result of the last location request
    */
   public final boolean isLocated() {
      return located;
   }

   protected abstract boolean isAvailable();

   protected abstract boolean fetchLocation(int time, int wait, Vector capabilities) throws LocationException;
}
