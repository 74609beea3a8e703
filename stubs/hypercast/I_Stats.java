/* Stand-in for the overlay-socket library's I_Stats: a node of the statistics tree. */
package hypercast;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface I_Stats {
    Element[] getStats(Document doc, XPath statsPath) throws HyperCastStatsException;

    Element[] setStats(Document doc, XPath statsPath, Element value) throws HyperCastStatsException;

    Element[] getReadSchema(Document doc, XPath statsPath) throws HyperCastStatsException;

    Element[] getWriteSchema(Document doc, XPath statsPath) throws HyperCastStatsException;

    String getStatsName();

    void setStatsName(String name);
}
