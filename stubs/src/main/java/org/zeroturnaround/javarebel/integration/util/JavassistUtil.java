/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {

  /** Whether the pool can find the class file of the class. */
  public static boolean hasClass(ClassPool cp, String className) {
    return cp.find(className) != null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String fieldName) {
    for (CtField field : ctClass.getDeclaredFields()) {
      if (field.getName().equals(fieldName)) return true;
    }
    return false;
  }

  /** Replaces every call of a method of the given name with the given source. */
  public static class MethodCallReplaceEditor extends ExprEditor {

    private final String methodName;
    private final String replacement;

    public MethodCallReplaceEditor(String methodName, String replacement) {
      this.methodName = methodName;
      this.replacement = replacement;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) {
        m.replace(replacement);
      }
    }
  }
}
