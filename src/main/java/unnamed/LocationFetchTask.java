/*
 * Runs one location fetch on its own thread and records the outcome on the GeolocationManager.
 * While it runs, status is 0 and located is false. Afterwards located holds the fetch result with
 * status 2, or status 1 when any exception escapes the fetch.
 */
package unnamed;

import java.util.Vector;

final class LocationFetchTask implements Runnable {

   private final GeolocationManager manager;
   private final LocationRequest request;

   LocationFetchTask(GeolocationManager manager, LocationRequest request) {
      this.manager = manager;
      this.request = request;
   }

   @Override
   public final void run() {
      
      manager.status = 0;
      GeolocationManager.setLocated(manager, false);
      
      int time = request.getTime();
      int wait = request.getWait();
      Vector capabilities = request.getCapabilities();
      
      try {
         GeolocationManager.setLocated(manager, manager.fetchLocation(time, wait, capabilities));
         manager.status = 2;
      }
      catch (Exception ex) {
         manager.status = 1;
      }
   }
}
