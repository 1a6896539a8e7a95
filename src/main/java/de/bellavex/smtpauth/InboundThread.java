/*
 * Runs the worker's server-to-client copy, proxy(false), on its own thread, logging how it ended
 * and pausing one second after a failure while the worker still runs.
 */
package de.bellavex.smtpauth;

class InboundThread extends Thread {
  private final Worker worker;
  
  InboundThread (Worker worker) {
    this.worker = worker;
  }

  public void run () {
    try {
      worker.proxy (false);
      worker.log ("inbound thread ended");
    } catch (InterruptedException iEx) {
      // clean exit
      worker.log ("inbound thread interrupted");
    } catch (Throwable t) {
      worker.log ("inbound thread aborted");
      t.printStackTrace (worker.out);
      if (worker.running) {
        try {
          // pause after crash
          Thread.sleep (1000);
        } catch (Throwable ig) {}
      }
    } finally {
      // Nulling inThread first stops OutboundThread's finally from interrupting this thread back.
      worker.inThread = null;
      if (worker.outThread != null) {
        worker.log ("interrupting outbound thread");
        worker.outThread.interrupt();
      }
    }
  }
}
