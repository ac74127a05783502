// Stand-in for the Icarus rich-text editor's Options: the placeholder shown in the empty editor,
// and addAllowedAttributes (kept; the plain editor does not filter HTML).
package com.github.mr5.icarus.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Options {
    public String placeholder = "";
    public Map<String, List<String>> allowedAttributes = new HashMap<>();

    public void addAllowedAttributes(String tag, List<String> attributes) {
        allowedAttributes.put(tag, attributes);
    }
}
