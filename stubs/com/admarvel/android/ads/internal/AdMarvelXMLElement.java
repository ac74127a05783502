// Stand-in for the AdMarvel SDK's parsed XML element: attributes, text and child elements by name.
package com.admarvel.android.ads.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdMarvelXMLElement {
    final Map<String, String> attributes = new HashMap<String, String>();
    final Map<String, List<AdMarvelXMLElement>> children = new HashMap<String, List<AdMarvelXMLElement>>();
    final StringBuilder data = new StringBuilder();

    void addChild(String name, AdMarvelXMLElement child) {
        if (!children.containsKey(name)) {
            children.put(name, new ArrayList<AdMarvelXMLElement>());
        }
        children.get(name).add(child);
    }

    public Map<String, List<AdMarvelXMLElement>> getChildren() {
        return children;
    }

    public String getData() {
        return data.toString();
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
