/*
 * Rewrites the Equinox bundle context class so bundle activators are restarted when their classes
 * are reloaded. Every version gets a constructor hook that reports the bundle version. On 3.10 or
 * newer the class also becomes a class-reload and request listener. Registration happens right
 * after start calls startActivator; from then on a reload event reruns startActivator, and each
 * request asks JRebel to check the activator class for changes.
 */
package org.zeroturnaround.jrebel.equinox.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.equinox.EquinoxPlugin;
import org.zeroturnaround.jrebel.equinox.EquinoxUtil;

/**
 * Provides OSGi integration points and works with JRebel API directly.
 */
public class EquinoxBundleContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.util");

    addMetricsHook(cp, ctClass);

    // Older versions keep only the metrics hook added above and none of the listener wiring.
    if (!EquinoxUtil.isEquinox310OrNewer(cp)) {
      return; // otherwise skip rest
    }

    // ClassEventListener for in-memory bundle reloading
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // RequestListener for checking the activator class for reloads on each request
    ctClass.addInterface(cp.get(RequestListener.class.getName()));

    // register new handler
    ctClass.getDeclaredMethod("start").instrument(
        new JavassistUtil.MethodCallReplaceEditor("startActivator",
         "{ " +
         "  $_ = $proceed($$); " +

         // Subscribe for regular reloader updates
         "  ReloaderFactory.getInstance().addClassReloadListener($1.getClass(), this); " +

         // Subscribe for request notifications
         "  RequestIntegrationFactory.getInstance().addRequestListener(this);" +
         "}"));

    // Restarts the current activator on a reload event. The field is saved and restored in
    // finally, so after startActivator runs, whether it returns or throws, the same activator
    // stays in place; exceptions are logged, not propagated.
    ctClass.addMethod(CtMethod.make(
        "public void onClassEvent(int eventType, Class klass) { " +
            " org.osgi.framework.BundleActivator save = activator; " +
            "  if (activator != null) { " +
            "   try { " +
            "     startActivator(activator); " +
            "   } " +
            "   catch (Exception e) { " +
            "     LoggerFactory.getLogger(\"" + EquinoxPlugin.LOGGER_PRODUCT_PREFIX + "\").error(e); " +
            "   } " +
            "  finally { " +
            "    activator = save; " +
            "   } " +
            "  } " +
            "} ", ctClass));

    // Runs on each request; it only asks JRebel to check the activator class for a reload, and
    // always returns false.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean rawRequest(Object context, Object request, Object response) { " +
            " if (activator != null) { " +
            "   ReloaderFactory.getInstance().checkAndReload(activator.getClass()); " +
            " } " +
            " return false; " +
            "}", ctClass));

    // Empty bodies and the fixed priority of 1000000 complete the RequestListener contract.
    ctClass.addMethod(CtNewMethod.make("public void beforeRequest() {}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void requestFinally() {}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 1000000;}", ctClass));
  }

  private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
        "VersionStats.reportBundleVersion(\"equinox\", getClass());");
  }

  /**
   * recalculate caching strategy on splitting of the code paths for 3.10 optimization
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key carries the 3.10 flag because process emits different bytecode for the two
    // cases.
    return CachingPolicy.keyOnFlags(EquinoxUtil.isEquinox310OrNewer(cp));
  }

}
