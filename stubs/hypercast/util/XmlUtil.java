/* Stand-in for the overlay-socket library's XML helpers. */
package hypercast.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlUtil {
    /** Parses an XPath; an invalid one is an IllegalArgumentException. */
    public static XPath createXPath(String path) {
        try {
            return new XPath(path, null, null, XPath.SELECT);
        } catch (TransformerException e) {
            throw new IllegalArgumentException("Bad XPath " + path + ": " + e.getMessage(), e);
        }
    }

    public static Document createDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An element named after the last step of name, holding value as text. */
    public static Element getXmlValue(Document doc, String name, String value) {
        String last = name.substring(name.lastIndexOf('/') + 1);
        int predicate = last.indexOf('[');
        Element element = doc.createElement(predicate < 0 ? last : last.substring(0, predicate));
        element.setTextContent(value);
        return element;
    }

    public static String getScalarValue(Element element) {
        return element.getTextContent().trim();
    }

    public static Element[] createSchemaElement(Document doc, String name, String type,
                                                String minOccurs, String maxOccurs) {
        Element schema = doc.createElement("Schema");
        schema.setAttribute("name", name);
        schema.setAttribute("type", type);
        if (minOccurs != null) schema.setAttribute("minOccurs", minOccurs);
        if (maxOccurs != null) schema.setAttribute("maxOccurs", maxOccurs);
        return new Element[] {schema};
    }
}
