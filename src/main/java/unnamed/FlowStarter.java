/*
 * Thread that creates a MainState on the manager's current display, installs it as the manager's
 * state and starts it.
 */
package unnamed;

final class FlowStarter extends Thread {
   
   private final FlowManager manager;

   FlowStarter(FlowManager manager) {
      this.manager = manager;
   }
   
   @Override
   public final void run() {
      
      MainState state = new MainState(manager.display);
      FlowManager.assignState(manager, state);
      manager.getState().start();
   }
}
