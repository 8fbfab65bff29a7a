/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

public interface Plugin {

  /** Called by the agent only when checkDependencies answered true. */
  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource classResourceSource);
}
