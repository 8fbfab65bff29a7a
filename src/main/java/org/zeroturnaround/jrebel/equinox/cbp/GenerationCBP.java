/*
 * Lets a bundle generation take its manifest from a JRebel-mapped source directory and track
 * changes to its manifest file. On Equinox 3.10 or newer it adds a monitor field and the
 * JrGeneration method that reads it, then rewrites the getEntry calls in getRawHeaders. If the
 * bundle has a rebel.xml entry and one of its directory sources holds a manifest, that file
 * replaces the returned entry and is monitored. Otherwise, a returned entry that is a
 * FileBundleEntry backed by a regular file is monitored in place.
 */
package org.zeroturnaround.jrebel.equinox.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.equinox.EquinoxUtil;
import org.zeroturnaround.jrebel.equinox.JrGeneration;

public class GenerationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("java.io");
    cp.importPackage("org.eclipse.osgi.storage.bundlefile");

    if (!EquinoxUtil.isEquinox310OrNewer(cp)) {
      return; // otherwise skip rest
    }

    // Stays null when no file-backed manifest was found, and isManifestModified then reports
    // false.
    ctClass.addField(CtField.make("private MonitoredResource manifestMonitor = null;", ctClass));
    ctClass.addInterface(cp.get(JrGeneration.class.getName())); 

    ctClass.addMethod(CtNewMethod.make(
        "public boolean isManifestModified() { " +
            " return manifestMonitor != null && manifestMonitor.modified();} ", ctClass));

    // Applies to each getEntry call in getRawHeaders: $0 is the receiver and $_ its result. When
    // rebel.xml exists but no source directory holds a manifest, the original result is kept and
    // nothing is monitored.
    ctClass.getDeclaredMethod("getRawHeaders").instrument(
        new JavassistUtil.MethodCallReplaceEditor("getEntry",
         "{ " +
         "  $_ = $proceed($$); " +
         "  BundleEntry rebelXmlEntry = $0.getEntry(\"rebel.xml\"); " +
         "  if (rebelXmlEntry != null) { " +
         "    RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rebelXmlEntry.getFileURL()); " +
         "    File alternative = " + EquinoxUtil.class.getName() + ".findAlternativeManifest(rebelSources); " +
         "    if (alternative != null) { " +
         "      manifestMonitor = new MonitoredResource(new FileResource(alternative)); " +
         "       $_ = new FileBundleEntry(alternative,  alternative.getName()); " +
         "    } " +
         "  } else if ($_ instanceof FileBundleEntry) {" +
         "    FileBundleEntry entry = (FileBundleEntry) $_;" +
         "    File manifest = ResourceUtil.getFileFromURL(entry.getFileURL());" +
         "    if (manifest != null && manifest.isFile()) {" +
         "      manifestMonitor = new MonitoredResource(new FileResource(manifest));" +
         "     }" +
         "  }" +
         "}"));
  }

  /**
   * recalculate caching strategy on splitting of the code paths for 3.10 optimization
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(EquinoxUtil.isEquinox310OrNewer(cp));
  }

}
