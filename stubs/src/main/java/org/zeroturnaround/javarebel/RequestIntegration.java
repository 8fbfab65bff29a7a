/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegration {

  private static final Logger log = LoggerFactory.getLogger("Request");

  private final List<RequestListener> listeners = new CopyOnWriteArrayList<>();

  public void addRequestListener(RequestListener listener) {
    listeners.add(listener);
  }

  /**
   * Makes one request without a context: each phase goes to every listener, highest priority
   * first. A listener that fails is logged and the others still run.
   */
  public void fireRequest() {
    List<RequestListener> sorted = new ArrayList<>(listeners);
    sorted.sort(Comparator.comparingInt(RequestListener::priority).reversed());
    for (RequestListener l : sorted) {
      try { l.beforeRequest(); } catch (Throwable t) { log.error(t); }
    }
    for (RequestListener l : sorted) {
      try { l.rawRequest(null, null, null); } catch (Throwable t) { log.error(t); }
    }
    for (RequestListener l : sorted) {
      try { l.requestFinally(); } catch (Throwable t) { log.error(t); }
    }
  }
}
