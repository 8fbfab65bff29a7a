/*
 * Makes the Equinox module database update active bundles whose manifest file has changed,
 * checking once per request. On 3.10 or newer each constructed database registers itself as a
 * request listener. rawRequest times checkModules, which copies all modules under the read lock.
 * Then, outside the lock, it calls update on each module whose current revision belongs to an
 * active bundle and whose revision info is a JrGeneration reporting a modified manifest.
 * GenerationCBP adds that interface to Equinox generations.
 */
package org.zeroturnaround.jrebel.equinox.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.equinox.EquinoxPlugin;
import org.zeroturnaround.jrebel.equinox.EquinoxUtil;

/**
 * Provides on demand update of active bundles whose manifest has been modified
 */
public class ModuleDatabaseCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.eclipse.osgi.internal.framework");
    cp.importPackage("org.eclipse.osgi.container");
    cp.importPackage("org.eclipse.osgi.storage");
    cp.importPackage("org.osgi.framework");
    cp.importPackage("java.util");

    cp.importPackage("org.zeroturnaround.jrebel.equinox");
    cp.importPackage("org.zeroturnaround.javarebel");

    if (!EquinoxUtil.isEquinox310OrNewer(cp)) {
      return; // otherwise skip rest
    }

    // Static logger under the Equinox prefix, used for the reload message and the per-request stop
    // watch.
    ctClass.addField(CtField.make("private static final Logger log = LoggerFactory.getLogger(\"" + EquinoxPlugin.LOGGER_PRODUCT_PREFIX + "\");", ctClass));

    ctClass.addInterface(cp.get(RequestListener.class.getName())); // for checking & updating modules

    // Appended to each leaf constructor, so every database instance registers itself once
    // construction finishes.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("RequestIntegrationFactory.getInstance().addRequestListener(this);");

    // Returns false for a null revision, a bundle not in ACTIVE state, or revision info that is
    // not a JrGeneration; uninstrumented generations therefore never trigger an update.
    ctClass.addMethod(CtMethod.make("private boolean needsUpdate(ModuleRevision revision) { " +
        "  if (revision == null) return false;" +
        "  if (revision.getBundle().getState() != Bundle.ACTIVE) return false;" +
        "  Object revInfo = revision.getRevisionInfo(); " +
        "  return (revInfo instanceof JrGeneration) && ((JrGeneration) revInfo).isManifestModified();" +
        "}", ctClass));

    // The module collection is copied while holding the read lock and iterated after releasing it,
    // so Bundle.update runs with the read lock not held.
    ctClass.addMethod(CtMethod.make("private void checkModules() { " +
        "  Collection modules;" +
        "  readLock(); " +
        "  try {" +
        "    modules = new ArrayList(modulesById.values());" +
        "  } finally {" +
        "    readUnlock();" +
        "  }" +
        "  for (Iterator it = modules.iterator(); it.hasNext();) { " +
        "    org.eclipse.osgi.container.Module module = (org.eclipse.osgi.container.Module) it.next();" +
        "    ModuleRevision revision = module.getCurrentRevision(); " +
        "    if (needsUpdate(revision)) { " +
        "      log.info(\"Reloading module \" + revision.getBundle().getSymbolicName());" +
        "      revision.getBundle().update(); " +
        "    }" +
        "  }" +
        "}", ctClass));

    // Always returns false. The stop watch is stopped in finally even when checkModules throws,
    // and the exception still propagates.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean rawRequest(Object context, Object request, Object response) { " +
            "  StopWatch sw = log.createStopWatch(\"ModuleDatabase#checkModules\");" +
            "  try { checkModules(); } finally { sw.stop(); }" +
            "  return false; " +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void beforeRequest() {}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void requestFinally() {}", ctClass));
    // Priority 0, while the bundle context listener returns 1000000.
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0;}", ctClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keys the cache on the 3.10 flag, since older versions leave the class unchanged.
    return CachingPolicy.keyOnFlags(EquinoxUtil.isEquinox310OrNewer(cp));
  }
}
