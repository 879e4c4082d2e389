package kd.fi.ai.convert.impl;

import java.util.List;

import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base of the converters of the data-convert framework: a converter turns the records of one type
 * into an XML element (marshal) and back (unmarshal).
 */
public abstract class AbstractConverter {

    /**
     * The element the record is written into, made by {@link #marshal}.
     */
    protected Element root;

    /**
     * Starts the export of a record: makes the root element, named after the given field.
     * Subclasses call this first and then add the record's parts to {@link #root}.
     */
    public Object marshal(String field, Object source, MarshallingContext context) {
        // Replaces root on each call, so one instance must not write two records at once;
        // ConvertValues makes a new one per value.
        root = DocumentHelper.createElement(field);
        return root;
    }

    /**
     * Reads a record back from its element.
     */
    public abstract Object unmarshal(Object source, UnmarshallingContext context);

    /**
     * The type the converter handles (the entity number of its records).
     */
    public abstract String getType();

    /**
     * Adds the child element; nothing happens for a null child.
     */
    protected void addChild(Element parent, Element child) {
        // A null parent is ignored too, not only a null child.
        if (parent != null && child != null) {
            parent.add(child);
        }
    }

    /**
     * Adds a child element with the given text (empty for null).
     */
    protected void addChild(Element parent, String name, String text) {
        Element child = DocumentHelper.createElement(name);
        // Null is written as empty text, and getElementTextByName reads it back as "", not null.
        child.setText(text == null ? "" : text);
        addChild(parent, child);
    }

    /**
     * The first element of the list with the given name, or null.
     */
    protected Element getElementByName(List<Element> elements, String name) {
        if (elements == null) {
            return null;
        }
        for (Element element : elements) {
            // The match is exact and case-sensitive; the first matching element wins.
            if (element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    /**
     * The text of the first element of the list with the given name, or null when there is no
     * such element.
     */
    protected String getElementTextByName(List<Element> elements, String name) {
        Element element = getElementByName(elements, name);
        // An empty element gives "", which callers can tell apart from a missing element (null).
        return element == null ? null : element.getText();
    }
}
