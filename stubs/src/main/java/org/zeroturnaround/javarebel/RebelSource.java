/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

import java.io.File;

/** One classpath entry of rebel.xml: a directory or a jar. */
public class RebelSource {

  private final File file;
  private final boolean dir;

  public RebelSource(File file, boolean dir) {
    this.file = file;
    this.dir = dir;
  }

  public boolean isDir() {
    return dir;
  }

  /** The directory of a dir entry; null for a jar entry. */
  public File getDir() {
    return dir ? file : null;
  }
}
