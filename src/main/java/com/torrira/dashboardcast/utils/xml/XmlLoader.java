/*
 * Loads an XmlNode tree with its XmlParser from the first available source: an existing file, then
 * non-empty content, then a stream.
 */
package com.torrira.dashboardcast.utils.xml;

import app.logging.ErrorReporter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class XmlLoader {

    public XmlParser parser;

    private File file;
    private String content;
    private InputStream stream;
    private XmlNode root;

    public XmlLoader() {
        parser = new XmlParser();
    }

    public XmlLoader(String content) {
        this();
        this.content = content;
    }

    public final XmlNode load() throws XmlParseException {

        // With no usable source, the previous root is returned, which is null at first.
        if (file != null && file.exists()) {
            try {
                root = parser.parse(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                ErrorReporter.log(e, null);
                throw new XmlParseException("File Not Found", e);
            }
        } else if (content != null && content.length() > 0) {
            // getBytes() without a charset encodes the content with the platform default charset.
            root = parser.parse(new ByteArrayInputStream(content.getBytes()));
        } else if (stream != null) {
            root = parser.parse(stream);
        }

        return root;
    }
}
