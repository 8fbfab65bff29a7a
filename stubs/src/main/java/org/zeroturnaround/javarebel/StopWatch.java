/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

public class StopWatch {

  private final Logger log;
  private final String name;
  private final long started = System.nanoTime();

  StopWatch(Logger log, String name) {
    this.log = log;
    this.name = name;
  }

  /** Logs the time since the watch was created at trace level. */
  public void stop() {
    log.trace(name + " took " + (System.nanoTime() - started) / 1000 + " us");
  }
}
