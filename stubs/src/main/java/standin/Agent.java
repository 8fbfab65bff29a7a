/* Stand-in for the class-reloading agent that hosts the plugin: loads it, rewrites the classes it
   registers as they load, and makes a request every second. */
package standin;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;

import javassist.ClassPool;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

public class Agent implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("Agent");

  /** Loads the plugin jars named by the system property rebel.plugins (a path list). */
  public static void premain(String args, Instrumentation inst) throws Exception {
    ReloaderFactory.getInstance().setInstrumentation(inst);
    inst.addTransformer(new Agent(), true);
    ClassLoader system = ClassLoader.getSystemClassLoader();
    ClassResourceSource classResources = name -> system.getResource(name.replace('.', '/') + ".class");
    for (String path : System.getProperty("rebel.plugins", "").split(File.pathSeparator)) {
      if (path.isEmpty()) continue;
      JarFile jar = new JarFile(path);
      inst.appendToSystemClassLoaderSearch(jar);
      String name = jar.getManifest().getMainAttributes().getValue("JavaRebel-Plugin");
      Plugin plugin = (Plugin) Class.forName(name, true, system).getDeclaredConstructor().newInstance();
      if (plugin.checkDependencies(system, classResources)) {
        plugin.preinit();
        log.info("Plugin " + name + " initialized");
      }
      else {
        log.info("Plugin " + name + " not initialized: its dependencies are missing");
      }
    }
    Thread requests = new Thread(Agent::makeRequests, "rebel-requests");
    requests.setDaemon(true);
    requests.start();
  }

  private static void makeRequests() {
    while (true) {
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException e) {
        return;
      }
      RequestIntegrationFactory.getInstance().fireRequest();
    }
  }

  /** Hands a registered class to its processor; a failure is logged and the class loads unchanged. */
  @Override
  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
      ProtectionDomain domain, byte[] bytes) {
    if (internalName == null) return null;
    String name = internalName.replace('/', '.');
    Integration.Registration registration = IntegrationFactory.getInstance().getRegistration(name);
    if (registration == null) return null;
    try {
      ClassPool cp = new ClassPool(true);
      if (loader != null) cp.insertClassPath(new LoaderClassPath(loader));
      cp.appendClassPath(new LoaderClassPath(registration.loader()));
      byte[] output = registration.processor().transform(cp, loader, name, bytes);
      log.trace("Processed " + name);
      return output == bytes ? null : output;
    }
    catch (Throwable t) {
      log.error(t);
      return null;
    }
  }
}
