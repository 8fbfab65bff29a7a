/*
 * Replaces the CopyOnWriteIdentityMap that ListenerQueue's EventManager constructor creates with a
 * plain IdentityHashMap. The rewrite runs only when the class declares a readOnly field. Without
 * that field a trace message is logged and the class is left as loaded.
 */
package org.zeroturnaround.jrebel.equinox.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.equinox.EquinoxPlugin;

public class ListenerQueueCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    if (!JavassistUtil.hasDeclaredField(ctClass, "readOnly")) {
      LoggerFactory.getLogger(EquinoxPlugin.LOGGER_PRODUCT_PREFIX).trace("Synchronization strategy might have changed in ListenerQueue. Skipping optimization.");
      return;
    }

    // Only the constructor taking an EventManager is rewritten; Javassist throws if the class has
    // no such constructor.
    CtConstructor constructor = ctClass.getDeclaredConstructor(
        cp.get(new String[] { "org.eclipse.osgi.framework.eventmgr.EventManager" }));

    constructor.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Matched by exact class name, so every other object creation in the constructor is left
        // untouched.
        if ("org.eclipse.osgi.framework.eventmgr.CopyOnWriteIdentityMap".equals(e.getClassName())) {
          e.replace("{ $_ = new IdentityHashMap();}");
        }
      }
    });
  }

}
