/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  int EVENT_RELOADED = 1;

  void onClassEvent(int eventType, Class klass);
}
