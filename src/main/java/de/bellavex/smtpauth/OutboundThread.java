/*
 * Runs the worker's client-to-server copy, proxy(true), on its own thread; Worker.run joins it, so
 * its end ends the connection, and it pauses one second after a failure while running.
 */
package de.bellavex.smtpauth;

class OutboundThread extends Thread {
  private final Worker worker;
  
  OutboundThread (Worker worker) {
    this.worker = worker;
  }
  
  public void run () {
    try {
      worker.proxy (true);
      worker.log ("outbound thread ended");
    } catch (InterruptedException iEx) {
      // clean exit
      worker.log ("outbound thread interrupted");
    } catch (Throwable t) {
      worker.log ("outbound thread aborted");
      t.printStackTrace (worker.out);
      if (worker.running) {
        try {
          // pause after crash
          Thread.sleep (1000);
        } catch (Throwable ig) {}
      }
    } finally {
      // Nulling outThread first stops InboundThread's finally from interrupting back.
      worker.outThread = null;
      if (worker.inThread != null) {
        worker.log ("interrupting inbound thread");
        worker.inThread.interrupt();
      }
    }
  }
}
