/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;

public class CBPs {

  private final CtClass ctClass;

  private CBPs(CtClass ctClass) {
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(ctClass);
  }

  /**
   * Inserts the source at the end of each constructor that calls a super constructor, so it runs
   * once per new instance, after all of its constructors.
   */
  public void insertAfterLeafCtors(String src) throws CannotCompileException {
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      if (ctor.callsSuper()) {
        ctor.insertAfter(src);
      }
    }
  }
}
