/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ByteArrayClassPath;
import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;

/**
 * Rewrites one class with Javassist. The output is kept per class name and given again only for
 * the same input bytes under an equal caching policy.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor {

  private record Kept(byte[] input, CachingPolicy policy, byte[] output) {}

  private final Map<String, Kept> kept = new ConcurrentHashMap<>();

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  /** The processed bytes of the class; the input itself when process changed nothing. */
  public byte[] transform(ClassPool cp, ClassLoader cl, String className, byte[] bytes) throws Exception {
    CachingPolicy policy = getCachingPolicy(cp, cl);
    Kept k = kept.get(className);
    if (k != null && Arrays.equals(k.input(), bytes) && k.policy().equals(policy)) {
      return k.output();
    }
    // Read through the pool, not made, so that the class counts as modified only once it is changed.
    ClassPath input = cp.insertClassPath(new ByteArrayClassPath(className, bytes));
    CtClass ctClass = cp.get(className);
    process(cp, cl, ctClass);
    byte[] output = ctClass.isModified() ? ctClass.toBytecode() : bytes;
    ctClass.detach();
    cp.removeClassPath(input);
    kept.put(className, new Kept(bytes, policy, output));
    return output;
  }

  public static final class CachingPolicy {

    private final boolean[] flags;

    private CachingPolicy(boolean[] flags) {
      this.flags = flags;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(flags.clone());
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof CachingPolicy p && Arrays.equals(flags, p.flags);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(flags);
    }
  }
}
