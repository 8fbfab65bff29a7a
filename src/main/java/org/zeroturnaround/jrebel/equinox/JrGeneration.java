/*
 * Lets instrumented code ask a bundle generation whether its manifest changed.
 */
package org.zeroturnaround.jrebel.equinox;

public interface JrGeneration {

  boolean isManifestModified();
}
