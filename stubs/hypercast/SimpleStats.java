/*
 * Stand-in for the overlay-socket library's SimpleStats: a leaf of the stats tree holding one
 * text value. A null read value is an error; schemas default to "not readable/writable".
 */
package hypercast;

import hypercast.util.XmlUtil;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SimpleStats implements I_Stats {
    protected String statisticsName;

    protected abstract String getStats() throws HyperCastStatsException;

    protected abstract String setStats(String value) throws HyperCastStatsException;

    public Element[] getStats(Document doc, XPath statsPath) throws HyperCastStatsException {
        checkLeaf(statsPath);
        String value = getStats();
        if (value == null)
            throw new HyperCastStatsException("Stat " + statisticsName + " is not readable", 3);
        return new Element[] {XmlUtil.getXmlValue(doc, statisticsName, value)};
    }

    public Element[] setStats(Document doc, XPath statsPath, Element value) throws HyperCastStatsException {
        checkLeaf(statsPath);
        if (value == null)
            throw new HyperCastStatsException("No value to set " + statisticsName + " to", 4);
        return new Element[] {XmlUtil.getXmlValue(doc, statisticsName, setStats(XmlUtil.getScalarValue(value)))};
    }

    public Element[] getReadSchema(Document doc, XPath statsPath) throws HyperCastStatsException {
        throw new HyperCastStatsException("Stat " + statisticsName + " is not readable", 3);
    }

    public Element[] getWriteSchema(Document doc, XPath statsPath) throws HyperCastStatsException {
        throw new HyperCastStatsException("Stat " + statisticsName + " is not writable", 2);
    }

    public String getStatsName() {
        return statisticsName;
    }

    public void setStatsName(String name) {
        statisticsName = name;
    }

    private void checkLeaf(XPath statsPath) throws HyperCastStatsException {
        if (statsPath != null)
            throw new HyperCastStatsException("No such stat: " + statisticsName + "/" + statsPath.getPatternString(), 1);
    }
}
