/*
 * Stand-in for the monitor-and-control library's message: a request or reply listing stats.
 * Its own XML: <MonMessage type="Get|Set|Reply" id="n"> with one <Stat path="..."> per stat; a
 * set request's Stat holds the value element, a reply's Stat holds the value or an <Error>.
 */
package hypercast.MonitorAndControl;

import hypercast.HyperCastStatsException;
import hypercast.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
        return stats().size();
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

    /** The Stat elements, the root's children, in order. */
    private List<Element> stats() {
        List<Element> stats = new ArrayList<Element>();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals("Stat"))
                stats.add((Element) n);
        return stats;
    }

    private Element stat(int index) throws HyperCastStatsException {
        List<Element> stats = stats();
        if (index < 0 || index >= stats.size())
            throw new HyperCastStatsException("No stat number " + index + " in the message", 1);
        return stats.get(index);
    }

    private Element stat(XPath path) throws HyperCastStatsException {
        String wanted = path.getPatternString();
        for (Element stat : stats())
            if (stat.getAttribute("path").equals(wanted))
                return stat;
        throw new HyperCastStatsException("No stat " + wanted + " in the message", 1);
    }

    private static Element firstChild(Element stat) {
        for (Node n = stat.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }
}
