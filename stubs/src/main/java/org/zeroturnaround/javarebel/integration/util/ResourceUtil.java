/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URL;

public class ResourceUtil {

  /** The file of a file: URL, else null. */
  public static File getFileFromURL(URL url) {
    if (url == null || !"file".equals(url.getProtocol())) return null;
    try {
      return new File(url.toURI());
    }
    catch (Exception e) {
      return new File(url.getPath());
    }
  }
}
