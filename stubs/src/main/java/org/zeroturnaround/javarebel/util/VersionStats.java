/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel.util;

import java.io.File;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {

  /** Logs the Bundle-Version of the jar that holds the class; failures are logged, not thrown. */
  public static void reportBundleVersion(String name, Class klass) {
    try (JarFile jar = new JarFile(new File(klass.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
      String version = jar.getManifest().getMainAttributes().getValue("Bundle-Version");
      LoggerFactory.getLogger("VersionStats").info(name + " bundle version " + version);
    }
    catch (Exception e) {
      LoggerFactory.getLogger("VersionStats").error(e);
    }
  }
}
