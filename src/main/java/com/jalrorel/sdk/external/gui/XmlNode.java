package com.jalrorel.sdk.external.gui;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Wrapper class for XML object model navigation.
 * <p/>
 * This class incapsulates xml access via the KXmlParser.
 */
class XmlNode {

    private String name = null;
    private String text = null;
    private final Hashtable attributes = new Hashtable();
    private XmlNode root = null;
    private XmlNode parent = null;
    private XmlNode[] children = null;

    /**
     * Create node wrapper for given xml element.
     *
     * @param name Name of the element.
     */
    private XmlNode(String name) {

        this.name = name;
    }

    /**
     * Create root node from given XmlObject model.
     *
     * @param source Source xml layout that's represents the object model.
     * @return Constructed root instance or <code>null</code> on error.
     */
    public static final XmlNode parse(InputStream source) {

        XmlNode node = null;
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(source, null);
            // Moves to the root start tag, which parseElement requires.
            parser.nextTag();
            node = parseElement(parser, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return node;
    }

    private static final XmlNode parseElement(KXmlParser parser, XmlNode parent) throws Exception {

        if (parser.getEventType() != XmlPullParser.START_TAG)
            throw new IllegalArgumentException();

        XmlNode node = new XmlNode(parser.getName());
        Vector children = new Vector();
        node.parent = parent;
        if (parent != null)
            node.root = (parent.root != null) ? parent.root : parent;
        for (int i = 0; i < parser.getAttributeCount(); ++i)
            node.attributes.put(parser.getAttributeName(i),
                    parser.getAttributeValue(i));
        // Recursive calls consume the child's end tag, so this loop stops at this element's own
        // END_TAG.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG)
                children.addElement(parseElement(parser, node));
            else if (parser.getEventType() == XmlPullParser.TEXT) {
                // If several text events occur, only the last one is kept, and whitespace-only
                // text is stored as an empty string.
                if (parser.isWhitespace())
                    node.text = "";
                else {
                    node.text = parser.getText();
                }
            } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                // A node whose END_TAG is never reached keeps children null.
                XmlNode[] nodes = new XmlNode[children.size()];
                for (int i = 0; i < nodes.length; ++i)
                    nodes[i] = (XmlNode) children.elementAt(i);
                node.children = nodes;
                break;
            }
        }
        return node;
    }

    /**
     * Gets node attribute for given name.
     *
     * @param name Attribute name to return attribute value for.
     * @return Attribute value.
     */
    public String getAttribute(String name) {

        return (String) attributes.get(name);
    }

    /**
     * Gets child nodes of this node.
     *
     * @return Enumeration of child nodes.
     */
    public Enumeration getChildren() {

        return new ArrayEnumeration(children);
    }

    /**
     * Gets node name, i.e. element tag name.
     *
     * @return node element name.
     */
    public String getName() {

        return this.name;
    }

    /**
     * Gets node text contents.
     *
     * @return node text; empty for whitespace-only text, <code>null</code> if the node had no text.
     */
    public String getText() {

        return this.text;
    }

    /**
     * Describes this node.
     *
     * @return Human-readable string to describe this node content.
     */
    public String describe() {

        Enumeration keys = this.attributes.keys();
        String attrs = "";
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            attrs += key + "=\"" + this.attributes.get(key) + "\" ";
        }
        return "{XMLNode <" + this.name + " " + attrs + ">" + this.text + "</" + this.name + ">}";
    }

    @Override
    public boolean equals(Object other) {

        // Any equality check on a node throws, so nodes must not be used as keys or searched for
        // with equals.
        throw new RuntimeException("XMLNode equals called");
    }

    @Override
    public String toString() {

        return describe();
    }
}
