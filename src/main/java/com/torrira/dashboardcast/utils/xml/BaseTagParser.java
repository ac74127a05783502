/*
 * Base for the tag parsers: keeps the ParseLoop it was built with and offers static helpers that
 * create an XmlNode and copy a tag's attribute text onto it.
 */
package com.torrira.dashboardcast.utils.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseTagParser implements Parser {

    private final static Pattern attributePattern = Pattern
            .compile("\\s*([^=]+?)=\"([^\"]*)\"\\s*?");

    protected ParseLoop driver;

    public BaseTagParser(ParseLoop driver) {
        this.driver = driver;
    }

    /**
     * Only double-quoted values are read. With id="x" cls="y", two finds set id to x and cls to y,
     * and a repeated name keeps its last value.
     */
    protected static void parseAttributes(XmlNode n, String attributes) {

        String name;
        String value;

        boolean found;

        if (attributes == null || attributes.length() <= 0) {
            return;
        }

        Matcher attributeMatcher = attributePattern.matcher(attributes);

        found = attributeMatcher.find();

        while (found) {
            name = attributeMatcher.group(1).trim();
            value = attributeMatcher.group(2).trim();
            n.setAttribute(name, value);
            found = attributeMatcher.find();
        }
    }

    protected static XmlNode createNode(String nodeName) {
        return new XmlNode(nodeName);
    }

}
