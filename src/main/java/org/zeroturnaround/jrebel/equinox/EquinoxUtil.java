/*
 * Static helpers shared by the bytecode processors: finding a manifest file among JRebel source
 * directories, and telling apart Equinox generations by a class on the pool.
 */
package org.zeroturnaround.jrebel.equinox;

import java.io.File;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EquinoxUtil {

  /**
   * Returns the first existing META-INF/MANIFEST.MF under a directory source, in array order;
   * non-directory sources are skipped, and null input or no match yields null.
   */
  public static File findAlternativeManifest(RebelSource[] sources) {
    if (sources != null) {
      for (RebelSource source : sources) {
        if (source.isDir()) {
          File manifest = new File(new File(source.getDir(), "META-INF"), "MANIFEST.MF");
          if (manifest.exists()) return manifest;
        }
      }
    }
    return null;
  }

  /** Checks whether the Equinox version is 3.10 or newer or not */
  public static boolean isEquinox310OrNewer(ClassPool cp) {
    return JavassistUtil.hasClass(cp, "org.eclipse.osgi.internal.framework.BundleContextImpl");
  }
}
