/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

public interface RequestListener {

  void beforeRequest();

  /** Returns true when the listener handled the request itself. */
  boolean rawRequest(Object context, Object request, Object response);

  void requestFinally();

  /** Listeners with a higher priority are called first. */
  int priority();
}
