/*
 * Registers bytecode processors for four Equinox framework classes with the JRebel integration and
 * tells JRebel whether the plugin applies. checkDependencies decides whether the plugin is
 * relevant to a class resource source. preinit binds each processor to its target class names
 * through the shared Integration instance, so the processor runs when a class of that name is
 * loaded. The remaining getters return fixed identification text, or null for author and website.
 */
package org.zeroturnaround.jrebel.equinox;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.equinox.cbp.EquinoxBundleContextImplCBP;
import org.zeroturnaround.jrebel.equinox.cbp.GenerationCBP;
import org.zeroturnaround.jrebel.equinox.cbp.ListenerQueueCBP;
import org.zeroturnaround.jrebel.equinox.cbp.ModuleDatabaseCBP;

public class EquinoxPlugin implements Plugin {

  public static final String LOGGER_PRODUCT_PREFIX = "Equinox";

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    Integration i = IntegrationFactory.getInstance();
    // The bundle context processor is bound to two class names, the internal.framework location
    // checked by EquinoxUtil and the framework.internal.core location, so whichever one a given
    // Equinox ships gets instrumented.
    i.addIntegrationProcessor(
        cl,
        new String[] {"org.eclipse.osgi.internal.framework.BundleContextImpl","org.eclipse.osgi.framework.internal.core.BundleContextImpl"},
        new EquinoxBundleContextImplCBP());
    i.addIntegrationProcessor(cl, "org.eclipse.osgi.storage.BundleInfo$Generation", new GenerationCBP());
    i.addIntegrationProcessor(cl, "org.eclipse.osgi.container.ModuleDatabase", new ModuleDatabaseCBP());
    i.addIntegrationProcessor(cl, "org.eclipse.osgi.framework.eventmgr.ListenerQueue", new ListenerQueueCBP());
  }

  /**
   * Returns true when either BundleContextImpl location can be found through the class resource
   * source; the ClassLoader argument is not used.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource classResourceSource) {

    // Check for representative classes, comprising all supported or plausible Equinox versions
    if((classResourceSource.getClassResource("org.eclipse.osgi.internal.framework.BundleContextImpl") != null) ||
    (classResourceSource.getClassResource("org.eclipse.osgi.framework.internal.core.BundleContextImpl") != null)) {
      return true;
    }

    return false;
    }


  public String getId() {
    return "equinox_plugin";
  }

  public String getName() {
    return "Equinox OSGI Plugin";
  }

  public String getDescription() {
    return "Equinox OSGI Integration.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
