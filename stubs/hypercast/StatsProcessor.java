/*
 * Stand-in for the overlay-socket library's StatsProcessor: the children of one stats node.
 * A path's first step, Name or Name[k] (k from 1, in order of adding), picks a child, which is
 * handed the remaining steps (null when none). A null path reads every readable child.
 */
package hypercast;

import hypercast.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatsProcessor {
    private final I_Stats owner;
    private final boolean readable;
    private final boolean writable;
    private final List<I_Stats> elements = new ArrayList<I_Stats>();

    public StatsProcessor(I_Stats owner, boolean readable, boolean writable) {
        this.owner = owner;
        this.readable = readable;
        this.writable = writable;
    }

    public synchronized void addStatsElement(String name, I_Stats element, int minOccurs, int maxOccurs) {
        element.setStatsName(name);
        elements.add(element);
    }

    public synchronized void removeStatsElement(I_Stats element) {
        for (int i = 0; i < elements.size(); i++)
            if (elements.get(i) == element)
                elements.remove(i--);
    }

    public synchronized void removeAllStatsElement(String name) {
        for (int i = 0; i < elements.size(); i++)
            if (name.equals(elements.get(i).getStatsName()))
                elements.remove(i--);
    }

    public Element[] getStatsResult(Document doc, XPath path) throws HyperCastStatsException {
        if (!readable)
            throw new HyperCastStatsException(owner.getStatsName() + " is not readable", 3);
        if (path == null) {
            Element all = doc.createElement(owner.getStatsName());
            for (I_Stats element : snapshot()) {
                try {
                    for (Element e : element.getStats(doc, null))
                        all.appendChild(e);
                } catch (HyperCastStatsException e) {
                    // unreadable children are left out of the whole
                }
            }
            return new Element[] {all};
        }
        Step step = resolve(path);
        return step.element.getStats(doc, step.rest);
    }

    public Element[] setStatsResult(Document doc, XPath path, Element value) throws HyperCastStatsException {
        if (!writable || path == null)
            throw new HyperCastStatsException(owner.getStatsName() + " is not writable", 2);
        Step step = resolve(path);
        return step.element.setStats(doc, step.rest, value);
    }

    public Element[] getReadSchemaResult(Document doc, XPath path) throws HyperCastStatsException {
        Step step = resolve(path);
        return step.element.getReadSchema(doc, step.rest);
    }

    public Element[] getWriteSchemaResult(Document doc, XPath path) throws HyperCastStatsException {
        Step step = resolve(path);
        return step.element.getWriteSchema(doc, step.rest);
    }

    private synchronized List<I_Stats> snapshot() {
        return new ArrayList<I_Stats>(elements);
    }

    private static class Step {
        I_Stats element;
        XPath rest;
    }

    private Step resolve(XPath path) throws HyperCastStatsException {
        String text = path == null ? "" : path.getPatternString();
        if (text.startsWith("/"))
            text = text.substring(1);
        int slash = text.indexOf('/');
        String first = slash < 0 ? text : text.substring(0, slash);
        String name = first;
        int k = 1;
        int bracket = first.indexOf('[');
        if (bracket >= 0) {
            name = first.substring(0, bracket);
            try {
                k = Integer.parseInt(first.substring(bracket + 1, first.length() - 1).trim());
            } catch (NumberFormatException e) {
                throw new HyperCastStatsException("Bad index in stat " + first, 1);
            }
        }
        Step step = new Step();
        int seen = 0;
        for (I_Stats element : snapshot())
            if (name.equals(element.getStatsName()) && ++seen == k)
                step.element = element;
        if (step.element == null)
            throw new HyperCastStatsException("No such stat: " + first, 1);
        if (slash >= 0 && slash < text.length() - 1)
            step.rest = XmlUtil.createXPath(text.substring(slash + 1));
        return step;
    }
}
