/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reloads a class whose class file changed, through the agent's Instrumentation, and tells the
 * listeners registered for it.
 */
public class Reloader {

  private static final Logger log = LoggerFactory.getLogger("Reloader");

  private final Map<Class<?>, List<ClassEventListener>> listeners = new HashMap<>();
  private final Map<Class<?>, Long> loadedTimes = new HashMap<>();
  private Instrumentation instrumentation;

  /** Set by the agent in premain. */
  public void setInstrumentation(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;
  }

  public synchronized void addClassReloadListener(Class klass, ClassEventListener listener) {
    listeners.computeIfAbsent(klass, k -> new CopyOnWriteArrayList<>()).add(listener);
    loadedTimes.computeIfAbsent(klass, this::lastModified);
  }

  /**
   * When the class file of the class changed since it was first seen or last reloaded, redefines
   * the class from it and then calls onClassEvent on its listeners. Failures are logged.
   */
  public void checkAndReload(Class klass) {
    List<ClassEventListener> toTell;
    try {
      synchronized (this) {
        long time = lastModified(klass);
        Long known = loadedTimes.putIfAbsent(klass, time);
        if (known == null || known == time) return;
        try (InputStream in = classFile(klass).openStream()) {
          instrumentation.redefineClasses(new ClassDefinition(klass, in.readAllBytes()));
        }
        loadedTimes.put(klass, time);
        log.info("Reloaded class " + klass.getName());
        toTell = listeners.getOrDefault(klass, List.of());
      }
      for (ClassEventListener listener : toTell) {
        listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
      }
    }
    catch (Throwable t) {
      log.error(t);
    }
  }

  private static URL classFile(Class<?> klass) {
    ClassLoader cl = klass.getClassLoader() != null ? klass.getClassLoader() : ClassLoader.getSystemClassLoader();
    return cl.getResource(klass.getName().replace('.', '/') + ".class");
  }

  private long lastModified(Class<?> klass) {
    try {
      URLConnection connection = classFile(klass).openConnection();
      connection.setUseCaches(false);
      return connection.getLastModified();
    }
    catch (Exception e) {
      return 0;
    }
  }
}
