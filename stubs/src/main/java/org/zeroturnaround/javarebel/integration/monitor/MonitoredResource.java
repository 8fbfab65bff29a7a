/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.support.FileResource;

public class MonitoredResource {

  private final FileResource resource;
  private long lastSeen;

  public MonitoredResource(FileResource resource) {
    this.resource = resource;
    this.lastSeen = resource.lastModified();
  }

  /** True once for each change of the resource's modification time. */
  public synchronized boolean modified() {
    long now = resource.lastModified();
    if (now == lastSeen) return false;
    lastSeen = now;
    return true;
  }
}
