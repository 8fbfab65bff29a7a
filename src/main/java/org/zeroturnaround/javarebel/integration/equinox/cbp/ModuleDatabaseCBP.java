/*
 * Rewrites an Equinox module database class with Javassist so that, on each request, it updates
 * active bundles whose manifest was modified. process imports packages for the injected source and
 * returns early on older Equinox. Otherwise it adds a logger field and the RequestListener
 * interface, registers each instance from its constructors, and adds the check methods. The
 * caching policy keys on the same version check, so cached output matches the branch taken.
 */
package org.zeroturnaround.javarebel.integration.equinox.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.jrebel.equinox.EquinoxPlugin;
import org.zeroturnaround.jrebel.equinox.EquinoxUtil;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ModuleDatabaseCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /*
   * This class checks for changes to the metadata (META-INF/MANIFEST.MF)
   * on every request and updates active bundles whose manifest was modified.
   */

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Bundle,
    // ModuleRevision, Logger and StopWatch, so they must run before any CtMethod.make call
    // compiles those strings.
    cp.importPackage("org.eclipse.osgi.internal.framework");
    cp.importPackage("org.eclipse.osgi.container");
    cp.importPackage("org.eclipse.osgi.storage");
    cp.importPackage("org.osgi.framework");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.jrebel.equinox");
    cp.importPackage("org.zeroturnaround.javarebel");
    // Before 3.10 the class is returned with no field, interface or method added.
    if (!EquinoxUtil.isEquinox310OrNewer(cp)) {
      return;
    }

    // adding logger field
    ctClass.addField(CtField.make("private static final Logger log = LoggerFactory.getLogger(\"" + EquinoxPlugin.LOGGER_PRODUCT_PREFIX + "\");", ctClass));

    // adding interface
    ctClass.addInterface(cp.get(RequestListener.class.getName()));

    // adding to request listeners
    CBPs.process(cp, ctClass).insertAfterLeafCtors("RequestIntegrationFactory.getInstance().addRequestListener(this);");

    // Returns true only for a non-null revision whose bundle is ACTIVE and whose revision info is
    // a JrGeneration reporting a modified manifest; a RESOLVED bundle with a modified manifest is
    // skipped.
    ctClass.addMethod(CtMethod.make(
      "private boolean needsUpdate(ModuleRevision revision) {" +
      "  if (revision == null) " +
      "    return false;" +
      "  if (revision.getBundle().getState() != Bundle.ACTIVE) " +
      "    return false;" +
      "  Object revInfo = revision.getRevisionInfo();" +
      "  return revInfo instanceof JrGeneration && ((JrGeneration) revInfo).isManifestModified();" +
      "}", ctClass));

    // Iterates the target class's own modulesById values and calls update on each current
    // revision's bundle that needsUpdate accepts.
    ctClass.addMethod(CtMethod.make(
      "private void checkModules() { " +
      "  for (Iterator it = modulesById.values().iterator(); it.hasNext(); ) {" +
      "    org.eclipse.osgi.container.Module module = (org.eclipse.osgi.container.Module) it.next();" +
      "    ModuleRevision revision = module.getCurrentRevision();" +
      "    if (needsUpdate(revision)) {" +
      "      log.info(\"Reloading module \" + revision.getBundle().getSymbolicName());" +
      "      revision.getBundle().update();" +
      "    }" +
      "  }" +
      "}", ctClass));

    // The finally block stops the stopwatch even if a bundle update throws; the method always
    // returns false.
    ctClass.addMethod(CtNewMethod.make(
      "public boolean rawRequest(Object context, Object request, Object response) {" +
      "  StopWatch sw = log.createStopWatch(\"ModuleDatabase#checkModules\");" +
      "    try {" +
      "      checkModules();" +
      "    } finally {" +
      "      sw.stop();" +
      "    }" +
      "  return false;" +
      "}", ctClass));

    // Empty bodies and priority 0 fill out the rest of RequestListener.
    ctClass.addMethod(CtNewMethod.make("public void beforeRequest() {}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void requestFinally() {}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public int priority() { " +
    		" return 0;" +
    		"}", ctClass));
  }
  
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // cache key should include version
    return CachingPolicy.keyOnFlags(EquinoxUtil.isEquinox310OrNewer(cp));
  }
  
}
