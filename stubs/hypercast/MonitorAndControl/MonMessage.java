/*
 * Stand-in for the monitor-and-control library's message: a request or reply listing stats.
 * Its own XML: <MonMessage type="Get|Set|Reply" id="n"> with one <Stat path="..."> per stat; a
 * set request's Stat holds the value element, a reply's Stat holds the value or an <Error>.
 */
package hypercast.MonitorAndControl;

import hypercast.HyperCastStatsException;
import hypercast.util.XmlUtil;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MonMessage {
    static final String GET = "Get", SET = "Set", REPLY = "Reply";

    private final Document doc;

    MonMessage(String type) {
        doc = XmlUtil.createDocument();
        Element root = doc.createElement("MonMessage");
        root.setAttribute("type", type);
        doc.appendChild(root);
    }

    MonMessage(Document doc) {
        this.doc = doc;
    }

    public Document getDocument() {
        return doc;
    }

    public void addStat(XPath path) {
        addStat(path, null);
    }

    /** Adds a stat; value, if any, is imported into this message's document. */
    public void addStat(XPath path, Element value) {
        Element stat = doc.createElement("Stat");
        stat.setAttribute("path", path.getPatternString());
        if (value != null)
            stat.appendChild(value.getOwnerDocument() == doc ? value : doc.importNode(value, true));
        doc.getDocumentElement().appendChild(stat);
    }

    public int getStatsCount() {
        return stats().getLength();
    }

    public Element getStatValue(int index) throws HyperCastStatsException {
        return firstChild(stat(index));
    }

    public Element getStatValue(XPath path) throws HyperCastStatsException {
        return firstChild(stat(path));
    }

    public boolean isStatError(int index) throws HyperCastStatsException {
        return stat(index).hasAttribute("error");
    }

    public boolean isStatError(XPath path) throws HyperCastStatsException {
        return stat(path).hasAttribute("error");
    }

    String getType() {
        return doc.getDocumentElement().getAttribute("type");
    }

    long getId() {
        return Long.parseLong(doc.getDocumentElement().getAttribute("id"));
    }

    void setId(long id) {
        doc.getDocumentElement().setAttribute("id", Long.toString(id));
    }

    String getStatPath(int index) throws HyperCastStatsException {
        return stat(index).getAttribute("path");
    }

    /** Adds a reply stat holding value, or an Error element with message when value is null. */
    void addReply(String path, Element value, String message) {
        Element stat = doc.createElement("Stat");
        stat.setAttribute("path", path);
        if (value == null) {
            stat.setAttribute("error", "true");
            value = XmlUtil.getXmlValue(doc, "Error", message);
        }
        stat.appendChild(doc.importNode(value, true));
        doc.getDocumentElement().appendChild(stat);
    }

    private NodeList stats() {
        return doc.getDocumentElement().getElementsByTagName("Stat");
    }

    private Element stat(int index) throws HyperCastStatsException {
        if (index < 0 || index >= getStatsCount())
            throw new HyperCastStatsException("No stat number " + index + " in the message", 1);
        return (Element) stats().item(index);
    }

    private Element stat(XPath path) throws HyperCastStatsException {
        String wanted = path.getPatternString();
        for (int i = 0; i < getStatsCount(); i++)
            if (stat(i).getAttribute("path").equals(wanted))
                return stat(i);
        throw new HyperCastStatsException("No stat " + wanted + " in the message", 1);
    }

    private static Element firstChild(Element stat) {
        for (Node n = stat.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }
}
