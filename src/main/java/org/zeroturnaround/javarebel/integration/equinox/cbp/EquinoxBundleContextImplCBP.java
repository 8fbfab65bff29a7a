/*
 * Rewrites an Equinox bundle context class with Javassist so that it reports its bundle version
 * and, on Equinox 3.10 or newer, reloads its bundle activator. After the original startActivator
 * call in start, the context registers itself as a listener for reloads of the activator's class
 * and as a request listener. A reload event reruns startActivator on the current activator, and
 * each request asks the reloader to check that activator's class. Cached output is keyed on the
 * version check, so the output with only the metrics hook and the fully rewritten output are
 * stored apart.
 */
package org.zeroturnaround.javarebel.integration.equinox.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.jrebel.equinox.EquinoxPlugin;
import org.zeroturnaround.jrebel.equinox.EquinoxUtil;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EquinoxBundleContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source below use short class names from these packages.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.util");

    // Adding metrics.
    addMetricsHook(cp, ctClass);

    // Older versions keep their start logic unchanged, so nothing else is added.
    if (!EquinoxUtil.isEquinox310OrNewer(cp))
      return; // Versions older than 3.10 only get the metrics hook.

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(RequestListener.class.getName()));

    // $_ = $proceed($$) keeps the original call and its result, and $1 is the activator argument,
    // so listening is tied to that activator's class.
    ctClass.getDeclaredMethod("start").instrument(new JavassistUtil.MethodCallReplaceEditor("startActivator", "{  "
      + " $_ = $proceed($$); "
      + " ReloaderFactory.getInstance().addClassReloadListener($1.getClass(), this); "
      + " RequestIntegrationFactory.getInstance().addRequestListener(this);"
      + "}"));

    // The activator field is saved and restored around the restart, so it holds the same object
    // afterwards whatever startActivator sets. Failures are logged, not thrown.
    ctClass.addMethod(CtMethod.make("public void onClassEvent(int eventType, Class klass) {"
      + "  org.osgi.framework.BundleActivator save = activator;"
      + "   if (activator != null) {"
      + "    try {"
      + "       startActivator(activator);"
      + "    } "
      + "    catch (Exception e) {"
      + "       LoggerFactory.getLogger(\"" + EquinoxPlugin.LOGGER_PRODUCT_PREFIX + "\").error(e);"
      + "    }"
      + "    finally {"
      + "       activator = save; "
      + "    }"
      + "   }"
      + "}", ctClass));

    // Add the request listener implementation that checks the activator class for reloads.
    ctClass.addMethod(CtNewMethod.make("public boolean rawRequest(Object context, Object request, Object response) {"
        + "  if (activator != null) {"
        + "    ReloaderFactory.getInstance().checkAndReload(activator.getClass());"
        + "  }"
        + "  return false;"
        + "}", ctClass));
    // These hooks do nothing; only rawRequest does work, and it always returns false.
    ctClass.addMethod(CtNewMethod.make("public void beforeRequest() {}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void requestFinally() {}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public int priority() {  return 1000000;}", ctClass));
  }

  private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportBundleVersion(\"equinox\", getClass());");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keys the cache on the same check that process uses to choose what to add.
    return CachingPolicy.keyOnFlags(EquinoxUtil.isEquinox310OrNewer(cp));
  }
}
