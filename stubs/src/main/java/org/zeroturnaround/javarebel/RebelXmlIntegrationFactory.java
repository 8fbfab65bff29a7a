/* Stand-in for the agent's SDK, written from the plugin's calls alone. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();

  public static RebelXmlIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /**
   * The dir and jar entries of the classpath element of the rebel.xml at the URL, in their order,
   * by their name attribute. A file that cannot be read or parsed is logged and gives none.
   */
  public RebelSource[] getRebelClassPathSources(URL rebelXml) {
    List<RebelSource> sources = new ArrayList<>();
    try (InputStream in = rebelXml.openStream()) {
      NodeList classpaths = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
          .getElementsByTagName("classpath");
      for (int c = 0; c < classpaths.getLength(); c++) {
        NodeList entries = classpaths.item(c).getChildNodes();
        for (int i = 0; i < entries.getLength(); i++) {
          Node node = entries.item(i);
          if (node instanceof Element e && ("dir".equals(e.getTagName()) || "jar".equals(e.getTagName()))) {
            sources.add(new RebelSource(new File(e.getAttribute("name")), "dir".equals(e.getTagName())));
          }
        }
      }
    }
    catch (Exception e) {
      LoggerFactory.getLogger("RebelXml").error(e);
    }
    return sources.toArray(new RebelSource[0]);
  }
}
