/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

/**
 * Prints to the current System.out with the logger's name. Trace lines are printed only while the
 * system property rebel.trace is true.
 */
public class Logger {

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public void error(Throwable t) {
    synchronized (System.out) {
      print("ERROR", String.valueOf(t));
      t.printStackTrace(System.out);
    }
  }

  public void info(String message) {
    print("INFO", message);
  }

  public void trace(String message) {
    if (Boolean.getBoolean("rebel.trace")) print("TRACE", message);
  }

  public StopWatch createStopWatch(String watchName) {
    return new StopWatch(this, watchName);
  }

  private void print(String level, String message) {
    System.out.println("[" + name + "] " + level + " " + message);
  }
}
