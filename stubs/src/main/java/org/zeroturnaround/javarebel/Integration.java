/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/** Keeps the processor registered for each class name; the agent hands those classes to it. */
public class Integration {

  public record Registration(ClassLoader loader, CacheAwareJavassistClassBytecodeProcessor processor) {}

  private final Map<String, Registration> registrations = new ConcurrentHashMap<>();

  public void addIntegrationProcessor(ClassLoader cl, String className, CacheAwareJavassistClassBytecodeProcessor processor) {
    registrations.put(className, new Registration(cl, processor));
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, CacheAwareJavassistClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  /** The registration for the class, or null when none was made. */
  public Registration getRegistration(String className) {
    return registrations.get(className);
  }
}
