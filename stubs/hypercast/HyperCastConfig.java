/*
 * Stand-in for the overlay-socket library's configuration. Its own plain format: an XML file
 * with a <Config> root, each value the text of the element that an XPath from the root names
 * (plain steps, such as /Config/Public/Monitor/Port). Overrides are "XPath=value" pairs joined
 * with '&'; a missing element is created.
 */
package hypercast;

import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.I_Portal;
import hypercast.MonitorAndControl.Monitor;
import hypercast.MonitorAndControl.Portal;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HyperCastConfig {
    private final Document doc;

    private HyperCastConfig(Document doc) {
        this.doc = doc;
    }

    public static HyperCastConfig createConfig(String file) {
        return createConfig(file, null);
    }

    public static HyperCastConfig createConfig(String file, String overrides) {
        HyperCastConfig config;
        try {
            config = new HyperCastConfig(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read configuration file " + file + ": " + e, e);
        }
        if (overrides != null && overrides.length() > 0) {
            for (String override : overrides.split("&")) {
                int eq = override.indexOf('=');
                if (eq < 0)
                    throw new IllegalArgumentException("Override is not XPath=value: " + override);
                config.element(override.substring(0, eq).trim(), true).setTextContent(override.substring(eq + 1).trim());
            }
        }
        return config;
    }

    /** The text at path (from the document root, /Config/...), or null when there is none. */
    public String getTextAttribute(String path) {
        Element element = element(path, false);
        return element == null ? null : element.getTextContent().trim();
    }

    /** Stores value at path below /Config, such as /Private/GroupKey. */
    public void setPrivateTextAttribute(XPath path, String value) {
        element("/Config" + path.getPatternString(), true).setTextContent(value);
    }

    public I_Portal createPortal(I_Stats appl, String name) {
        appl.setStatsName(name);
        return new Portal(appl, name, getTextAttribute("/Config/Public/Monitor/Host"),
                Integer.parseInt(getTextAttribute("/Config/Public/Monitor/Port")));
    }

    public I_Monitor createMonitor() {
        return new Monitor(Integer.parseInt(getTextAttribute("/Config/Public/Monitor/Port")));
    }

    public I_OverlaySocket createOverlaySocket(I_ReceiveCallback callback, NotificationHandler handler) {
        return new OverlaySocket(this, callback);
    }

    private Element element(String path, boolean create) {
        String[] steps = path.replaceFirst("^/", "").split("/");
        Element current = doc.getDocumentElement();
        if (current == null || !current.getTagName().equals(steps[0]))
            throw new IllegalArgumentException("Configuration path does not start at the root element: " + path);
        for (int i = 1; i < steps.length && current != null; i++) {
            Element next = null;
            for (Node n = current.getFirstChild(); n != null && next == null; n = n.getNextSibling())
                if (n instanceof Element && ((Element) n).getTagName().equals(steps[i]))
                    next = (Element) n;
            if (next == null && create)
                next = (Element) current.appendChild(doc.createElement(steps[i]));
            current = next;
        }
        return current;
    }
}
