package unnamed;

/**
 * Idle timer of the flow manager.
 */
final class IdleTimer extends Thread {

   /**
    * The start time.
    */
   private volatile long startTime;
   
   private final FlowManager manager;

   /**
    * Whether the timer was cancelled.
    */
   private volatile boolean cancelled = false;

   /**
    * @param manager The Flow Manager
    */
   IdleTimer(FlowManager manager) {
      this.manager = manager;
   }
   
   /**
    * Runs until the configured timeout is reached, then triggers action 0 on the manager.
    * 
    * Can be stopped by {@link IdleTimer#interrupt()}
    */
   @Override
   public final void run() {
      try {
         if (AppContext.getConfiguration() != null) {
            // The timeout is reread each second and compared in whole seconds; with 300, the loop
            // ends after 300000 ms. resetStartTime pushes that end back.
            startTime = System.currentTimeMillis();
            PasswordHolder.startTimer();
            /*
             * Elapsed time is compared in seconds.
             */
            while (!cancelled && (System.currentTimeMillis() - startTime) / 1000 < AppContext.getConfiguration().getSettings().getMonitoring().getTimeout()) {
               IdleTimer.sleep(1000);
            }
         }
      }
      /*
       * Catches the interrupt exception and check if the timer has been
       * cancelled.
       */
      catch (InterruptedException e) {
         // An interrupt is treated like a timeout unless the timer was cancelled.
         if (!cancelled) {
            manager.handleAction(0);
            return;
         }
      }
      /*
       * The timeout was reached.
       */
      if (!cancelled) {
         manager.handleAction(0);
      }
   }
   
   /**
    * Cancels the timer.
    */
   @Override
   public final void interrupt() {
      // Overrides Thread.interrupt without calling it, so only the flag is set and the sleep is
      // never cut short.
      cancelled = true;
   }

   /**
    * Resets the start time.
    */
   public final void resetStartTime() {
      startTime = System.currentTimeMillis();
      PasswordHolder.startTimer();
   }
}
