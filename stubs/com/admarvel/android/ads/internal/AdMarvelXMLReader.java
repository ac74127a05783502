// Stand-in for the AdMarvel SDK's XML reader: parses an ad response into AdMarvelXMLElements
// with the platform's DOM parser.
package com.admarvel.android.ads.internal;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class AdMarvelXMLReader {
    private AdMarvelXMLElement parsed;

    public void parseXMLString(String xml) throws SAXException, IOException, ParserConfigurationException {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        parsed = convert(root);
    }

    public AdMarvelXMLElement getParsedXMLData() {
        return parsed;
    }

    private static AdMarvelXMLElement convert(Element element) {
        AdMarvelXMLElement result = new AdMarvelXMLElement();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            result.attributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                result.addChild(node.getNodeName(), convert((Element) node));
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                result.data.append(node.getNodeValue());
            }
        }
        return result;
    }
}
