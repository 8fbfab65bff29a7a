/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

public class RequestIntegrationFactory {

  private static final RequestIntegration INSTANCE = new RequestIntegration();

  public static RequestIntegration getInstance() {
    return INSTANCE;
  }
}
