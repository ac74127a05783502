/*
 * Element node of the parsed tree: a name, optional text, a lazily created attribute map and
 * children stored in a MultiValueMap keyed by child name. The parse code fills it through
 * addChild, setAttribute and the text field; callers read it back through getAttribute, getChild,
 * findDescendant and collectByName.
 */
package com.torrira.dashboardcast.utils.xml;

import com.torrira.dashboardcast.utils.MultiValueMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class XmlNode {

    public static final String TAG = XmlNode.class.getSimpleName();

    protected String name;
    public String text;

    protected HashMap<String, String> attributes;
    protected MultiValueMap<String, XmlNode> children;

    /**
     * A node made with this constructor has no name, so toString gives an empty string for it.
     */
    public XmlNode() {
        children = new MultiValueMap<String, XmlNode>();
    }

    public XmlNode(String nodeName) {
        this();
        name = nodeName;
    }

    public final void setAttribute(String name, String value) {
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put(name, value);
    }

    @Override
    public boolean equals(Object otherObject) {

        // Shortcut
        if (otherObject == this) {
            return true;
        }

        // The check is one-sided: only this node's attributes must appear, with equal values, in
        // the other node. A node without attributes therefore equals any node of the same name,
        // and text and children are never compared.
        if (!(otherObject instanceof XmlNode))
            return false;

        XmlNode other = (XmlNode) otherObject;

        if (!other.name.equals(name))
            return false;

        // no attributes required
        if (attributes == null)
            return true;

        // compare attributes to know that the properties are equal
        String value;
        Iterator<String> keyIter = attributes.keySet().iterator();

        while (keyIter.hasNext()) {
            // confirm that the required attributes are present in the new node
            String key = keyIter.next();
            value = attributes.get(key);
            boolean valueFound = other.attributes != null && other.attributes.size() != 0
                    ? other.attributes.get(key) != null && other.attributes
                    .get(key).equals(value)
                    : false;
            if (!valueFound)
                return false;
        }

        return true;

    }

    /**
     * Gives an empty string when the node has no attributes, but null when it has some and not
     * this one.
     */
    public final String getAttribute(String name) {
        return attributes != null && attributes.size() != 0 ? attributes
                .get(name) : "";
    }

    /**
     * A null child is ignored; others are filed under their own name.
     */
    public final void addChild(XmlNode child) {
        if (child != null) {
            children.put(child.name, child);
        }
    }

    /**
     * Searches the direct children of that name first, then each child's subtree depth first; a
     * null or empty name returns null.
     */
    public final XmlNode findDescendant(String name) {
        if (children == null
                || children.size() == 0
                || name == null
                || name.length() == 0) {
            return null;
        } else {
            // first do a local search for the child by name
            Collection<XmlNode> list = children.getAll(name);
            for (XmlNode child : list) {
                if (name.equals(child.name)) {
                    return child;
                }
            }
            // if unsuccessful search the child nodes recursively
            for (String key : children.keySet()) {
                Collection<XmlNode> values = children.getAll(key);
                for ( XmlNode child : values ) {
                    XmlNode n = child.findDescendant(name);
                    if (n != null) {
                        return n;
                    }
                }

            }
        }
        return null;
    }

    public final XmlNode getChild(String childName) {
        if (children == null
                || children.size() == 0 || childName.length() == 0) {
            return null;
        } else {
            // first do a local search for the child by name
            for (String key : children.keySet()) { // TODO: speed up
                XmlNode child = children.get(key);
                if (childName.equals(child.name)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Appends to collector every descendant of source whose name matches ignoring case, source
     * itself excluded; the node this is called on plays no part.
     */
    public final void collectByName(XmlNode source, String name,
                                    ArrayList<XmlNode> collector) {

        if (source == null || source.children == null) {
            return;
        }

        for (String key : source.children.keySet()) {
            for ( XmlNode  n : source.children.getAll(key)) {
                boolean nameEquals = n.name.equalsIgnoreCase(name);
                if (nameEquals) {
                    collector.add(n);
                }
                if (n.childCount() > 0) {
                    collectByName(n, name, collector);
                }
            }
        }
    }

    public final int childCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * Gives a rough tag, e.g. <a id=1 >x</a> for name a, attribute id=1 and text x. Values are
     * unquoted, children are left out and the end tag appears only with text.
     */
    @Override
    public String toString() {
        String s = "";
        if (name == null) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        b.append("<").append(name);
        if (attributes != null && attributes.size() > 0) {
            b.append(" ");
            for (String k : attributes.keySet()) {
                b.append(k).append("=").append(attributes.get(k)).append(" ");
            }
        }
        b.append(">");
        if (text != null && text.length() > 0) {
            b.append(text).append("</" + name + ">");
        }
        s = b.toString();
        return s;
    }
}
