/*
 * Reads a stream into memory, strips any characters before the first '<' and runs a fresh
 * ParseLoop over the text with the shared filters list. It returns the loop's unnamed root node,
 * whose children are the top-level elements.
 */
package com.torrira.dashboardcast.utils.xml;

import com.torrira.dashboardcast.utils.XmlTextReader;
import app.logging.ErrorReporter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class XmlParser {

    public static final String TAG = XmlParser.class.getSimpleName();

    private XmlNode root;

    public List<TagFilter> filters;

    public XmlParser() {
        root = new XmlNode();
        filters = new ArrayList<TagFilter>();
    }

    public final XmlNode parse(InputStream stream) throws XmlParseException {

        StringBuilder builder;
        XmlTextReader reader;

        // InputStreamReader without a charset decodes with the platform default.
        reader = new XmlTextReader(new InputStreamReader(stream));

        try {
            builder = reader.readAll();
        } catch (OutOfMemoryError e) {
            ErrorReporter.logError("OutOfMemoryError", e);
            throw new XmlParseException(
                    "XMLParser: Problems reading stream", e);
        } catch (Exception e) {
            ErrorReporter.logError("Exception", e);
            throw new XmlParseException(
                    "XMLParser: Problems reading stream", e);
        }

        // Empty input returns null rather than a root node.
        if (builder.length() == 0) {
            return null;
        }

        // trim the front of the xml text

        while (true) {
            // For example, " \n<a/>" loses its leading whitespace and becomes "<a/>"; input with
            // no '<' ends up empty.
            if (builder.length() <= 0) {
                break;
            }
            if (builder.charAt(0) != '<') {
                builder.deleteCharAt(0);
            } else {
                break;
            }
        }

        ParseLoop driver;

        driver = new ParseLoop(builder, filters);

        driver.parseAll();

        root = driver.state.rootNode;

        return root;
    }

}
