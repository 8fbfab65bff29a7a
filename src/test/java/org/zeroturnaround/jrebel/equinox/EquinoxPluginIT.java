/*
 * Starts one embedded Equinox framework for all tests and copies everything printed to System.out
 * into an in-memory log, so tests can assert on what the plugin and agent print. The bundles are
 * directories under the temp dir, installed with reference: URLs. Tests then rewrite their
 * manifests, class files or rebel.xml with ever-newer modification times and poll the log or
 * bundle state until the agent's periodic request picks up the change. Other tests call the
 * plugin's bytecode processors directly on class bytes and compare the result with the input. The
 * framework, log and time counter are shared by all tests, so each test uses its own bundle names
 * and messages.
 */
package org.zeroturnaround.jrebel.equinox;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.tools.ToolProvider;

import org.eclipse.osgi.framework.eventmgr.EventManager;
import org.eclipse.osgi.framework.eventmgr.ListenerQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;
import org.zeroturnaround.bundled.javassist.ClassClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.equinox.cbp.EquinoxBundleContextImplCBP;
import org.zeroturnaround.jrebel.equinox.cbp.ListenerQueueCBP;
import org.zeroturnaround.jrebel.equinox.cbp.ModuleDatabaseCBP;

/**
 * Runs under the stand-in agent with the plugin jar (see the failsafe configuration in pom.xml);
 * requests come from the agent's request thread.
 */
class EquinoxPluginIT {

  /**
   * Collects all output since startFramework and is never cleared, so a contains check also
   * matches output from earlier tests.
   */
  private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
  /**
   * Each write adds 2000 ms, so every written file is newer than the one before, even when two
   * writes fall within the same second.
   */
  private static long stamp = System.currentTimeMillis();

  @TempDir
  static File tmp;
  private static Framework framework;
  private static BundleContext context;

  @BeforeAll
  static void startFramework() throws Exception {
    PrintStream console = System.out;
    // Tees each byte to the original console and to the log. It is installed before the framework
    // starts, so the version report printed during startup is captured.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) { console.write(b); log.write(b); }
      public void write(byte[] b, int off, int len) { console.write(b, off, len); log.write(b, off, len); }
    }, true));
    // Uses the first FrameworkFactory that ServiceLoader finds. Storage is cleaned on first init,
    // so no bundles from an earlier run are present.
    framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
        Constants.FRAMEWORK_STORAGE, new File(tmp, "storage").getPath(),
        Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
    framework.start();
    context = framework.getBundleContext();
  }

  @AfterAll
  static void stopFramework() throws Exception {
    framework.stop();
    framework.waitForStop(10000);
  }

  @Test
  void dependenciesNeedBundleContextImpl() throws Exception {
    ClassLoader system = ClassLoader.getSystemClassLoader();
    // With the system loader the Equinox classes resolve to .class resources. The empty loader has
    // a null parent and sees only bootstrap classes, so the check must fail.
    assertTrue(new EquinoxPlugin().checkDependencies(system, n -> system.getResource(n.replace('.', '/') + ".class")));
    try (URLClassLoader empty = new URLClassLoader(new URL[0], null)) {
      assertFalse(new EquinoxPlugin().checkDependencies(empty, n -> empty.getResource(n.replace('.', '/') + ".class")));
    }
  }

  @Test
  void startedFrameworkReportsItsVersion() {
    // Relies on output from startFramework. The version must match the Equinox jar on the test
    // classpath, and the log is printed if the check fails.
    assertTrue(log().contains("[VersionStats] INFO equinox bundle version 3.24.300"), log());
  }

  @Test
  void recompiledActivatorStartsAgainAndAFailureKeepsIt() throws Exception {
    File dir = bundle("it.activator", "Bundle-Activator: it.Activator\nImport-Package: org.osgi.framework\n");
    compileActivator(dir, "System.out.println(\"started v1\");");
    // A reference: install reads classes from the directory in place, so recompiling into it
    // changes what the framework sees.
    Bundle bundle = context.installBundle("reference:file:" + dir);
    bundle.start();
    // Keeps the private activator instance so the test can later check that a failed restart does
    // not replace it.
    Field field = bundle.getBundleContext().getClass().getDeclaredField("activator");
    field.setAccessible(true);
    Object activator = field.get(bundle.getBundleContext());

    compileActivator(dir, "System.out.println(\"started v2\");");
    // The class file is newer now, and a later request must run start again with the v2 body.
    await(() -> log().contains("started v2"));

    // The v3 start throws. The test expects an error log, an ACTIVE bundle and the same activator
    // object as before.
    compileActivator(dir, "throw new RuntimeException(\"v3 fails\");");
    await(() -> log().contains("v3 fails"));
    assertTrue(log().contains("[Equinox] ERROR"));
    assertEquals(Bundle.ACTIVE, bundle.getState());
    assertSame(activator, field.get(bundle.getBundleContext()));
  }

  @Test
  void changedManifestUpdatesOnlyActiveBundles() throws Exception {
    Bundle active = context.installBundle("reference:file:" + bundle("it.active", ""));
    active.start();
    Bundle resolved = context.installBundle("reference:file:" + bundle("it.resolved", ""));
    // Resolves without starting, so this bundle stays RESOLVED.
    assertTrue(framework.adapt(FrameworkWiring.class).resolveBundles(List.of(resolved)));

    // The resolved bundle changes first, so the request that sees the active one sees it too.
    bundle("it.resolved", "X-Test: changed\n");
    bundle("it.active", "X-Test: changed\n");
    await(() -> "changed".equals(active.getHeaders().get("X-Test")));
    assertTrue(log().contains("Reloading module it.active"));
    assertFalse(log().contains("Reloading module it.resolved"));
    // The resolved bundle's manifest changed too, yet its headers and state stay as before.
    assertNull(resolved.getHeaders().get("X-Test"));
    assertEquals(Bundle.RESOLVED, resolved.getState());
  }

  @Test
  void rebelXmlDirManifestIsReadAndWatched() throws Exception {
    File alternative = bundle("it.rebel.alt", "");
    File empty = new File(tmp, "empty");
    empty.mkdirs();
    // The bundle's rebel.xml points at a directory whose manifest names it.rebel.alt, so that
    // manifest supplies the symbolic name.
    Bundle bundle = context.installBundle("reference:file:" + rebelXml(bundle("it.rebel", ""), alternative));
    bundle.start();
    assertEquals("it.rebel.alt", bundle.getSymbolicName());
    // Here rebel.xml points at a directory with no manifest, so the bundle's own manifest is used.
    assertEquals("it.rebel.own",
        context.installBundle("reference:file:" + rebelXml(bundle("it.rebel.own", ""), empty)).getSymbolicName());

    // Only the alternative manifest changes, which shows that it is the watched file.
    bundle("it.rebel.alt", "X-Test: changed\n");
    await(() -> "changed".equals(bundle.getHeaders().get("X-Test")));
    assertTrue(log().contains("Reloading module it.rebel.alt"));
  }

  @Test
  void listenerQueueUsesIdentityHashMapUnlessItsLayoutChanged() throws Exception {
    Field queue = ListenerQueue.class.getDeclaredField("queue");
    queue.setAccessible(true);
    EventManager manager = new EventManager();
    assertEquals(IdentityHashMap.class, queue.get(new ListenerQueue<>(manager)).getClass());
    manager.close();

    String name = ListenerQueue.class.getName();
    // A class of that name with no members, so the expected queue field is absent.
    byte[] bytes = new ClassPool(true).makeClass(name).toBytecode();
    System.setProperty("rebel.trace", "true");
    try {
      // == checks identity: the processor must hand back the very input array, not a changed copy.
      // The trace line asserted below appears only while rebel.trace is set.
      assertTrue(bytes == new ListenerQueueCBP().transform(new ClassPool(true), null, name, bytes));
    }
    finally {
      // Cleared in finally so trace output does not leak into other tests.
      System.clearProperty("rebel.trace");
    }
    assertTrue(log().contains("Synchronization strategy might have changed in ListenerQueue"));
  }

  @Test
  void outputIsNotReusedWithoutTheNewBundleContextImpl() throws Exception {
    String name = "org.eclipse.osgi.container.ModuleDatabase";
    byte[] bytes = EquinoxPluginIT.class.getResourceAsStream("/" + name.replace('.', '/') + ".class").readAllBytes();
    ModuleDatabaseCBP processor = new ModuleDatabaseCBP();
    // With the system classpath, which includes Equinox, the processor changes the class.
    assertFalse(Arrays.equals(bytes, processor.transform(new ClassPool(true), null, name, bytes)));
    // Same bytes, but the pool lacks Equinox. Getting the input back shows the first call's output
    // was not handed out again.
    assertTrue(bytes == processor.transform(poolWithoutEquinox(), null, name, bytes));
  }

  @Test
  void findAlternativeManifest() throws Exception {
    File withManifest = bundle("it.find", "");
    File jar = new File(tmp, "it.jar");
    // Null or empty source lists give null.
    assertNull(EquinoxUtil.findAlternativeManifest(null));
    assertNull(EquinoxUtil.findAlternativeManifest(new RebelSource[0]));
    // A directory without a manifest gives null, and so does a directory that has one but is
    // marked as a jar.
    assertNull(EquinoxUtil.findAlternativeManifest(new RebelSource[] {new RebelSource(tmp, true), new RebelSource(withManifest, false)}));
    // The jar entry is skipped, and the manifest of the later directory entry is found.
    assertEquals(new File(withManifest, "META-INF/MANIFEST.MF"),
        EquinoxUtil.findAlternativeManifest(new RebelSource[] {new RebelSource(jar, false), new RebelSource(withManifest, true)}));
  }

  /** Equinox 3.9.1 does not start on Java 17, so its class file goes through the processor. */
  @Test
  void oldBundleContextImplGetsOnlyTheVersionReport() throws Exception {
    String name = "org.eclipse.osgi.framework.internal.core.BundleContextImpl";
    // Path to the old Equinox jar, supplied by the build as a system property.
    String oldJar = System.getProperty("old.equinox.jar");
    byte[] bytes;
    try (JarFile jar = new JarFile(oldJar)) {
      bytes = jar.getInputStream(jar.getEntry(name.replace('.', '/') + ".class")).readAllBytes();
    }
    // JDK classes, the old jar and the location of VersionStats, but not the current Equinox.
    ClassPool cp = poolWithoutEquinox();
    cp.appendClassPath(oldJar);
    cp.appendClassPath(new File(VersionStats.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    // ISO-8859-1 maps each byte to one char, so names in the constant pool can be searched as
    // text.
    String output = new String(new EquinoxBundleContextImplCBP().transform(cp, null, name, bytes), StandardCharsets.ISO_8859_1);
    assertTrue(output.contains("org/zeroturnaround/javarebel/util/VersionStats"));
    assertFalse(output.contains("RequestListener"));
    assertFalse(output.contains("rawRequest"));
  }
  private static String log() {
    return log.toString(StandardCharsets.UTF_8);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls at most 100 times, 100 ms apart, about 10 s in all. The final assert evaluates the
    // condition once more and prints the log if it fails.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(condition.getAsBoolean(), log());
  }

  /** Writes a newer file, so that a watcher of its modification time sees a change. */
  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    // Sets the time explicitly rather than relying on the clock.
    file.setLastModified(stamp += 2000);
  }

  /** The directory bundle of that name, with the extra headers in its manifest. */
  private static File bundle(String name, String headers) throws Exception {
    File dir = new File(tmp, name);
    // Rewrites the whole manifest, so headers from an earlier call vanish. Each extra header must
    // end with a newline.
    write(new File(dir, "META-INF/MANIFEST.MF"),
        "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + name + "\n" + headers);
    return dir;
  }

  private static File rebelXml(File bundle, File dir) throws Exception {
    write(new File(bundle, "rebel.xml"),
        "<application><classpath><dir name=\"" + dir + "\"/></classpath></application>");
    return bundle;
  }

  private static void compileActivator(File bundle, String startBody) throws Exception {
    // All activators share one source file, compiled into the given bundle's directory.
    File source = new File(tmp, "src/it/Activator.java");
    write(source, "package it;\npublic class Activator implements org.osgi.framework.BundleActivator {\n"
        + "  public void start(org.osgi.framework.BundleContext c) throws Exception { " + startBody + " }\n"
        + "  public void stop(org.osgi.framework.BundleContext c) {}\n}\n");
    // The location of the Equinox classes, so BundleActivator and BundleContext compile.
    String equinox = new File(Framework.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // run returns 0 only when compilation succeeds.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", equinox, "-d", bundle.getPath(), source.getPath()));
    // Stamped after compiling, so the class file is newer than any earlier compile into the same
    // bundle.
    new File(bundle, "it/Activator.class").setLastModified(stamp += 2000);
  }

  /** A pool with the JDK's classes alone. */
  private static ClassPool poolWithoutEquinox() {
    ClassPool cp = new ClassPool(false);
    // A pool built with false has no system path. Object is loaded by the bootstrap loader, so
    // this path finds JDK classes only.
    cp.appendClassPath(new ClassClassPath(Object.class));
    return cp;
  }
}
