/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {

  /** The class file of the named class, or null when there is none. */
  URL getClassResource(String className);
}
