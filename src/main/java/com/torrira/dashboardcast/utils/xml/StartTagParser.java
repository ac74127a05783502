/*
 * Consumes a whole element at the start of the remaining text, from <name ...> to its matching
 * </name>. The element is added under the current node, made current and pushed on nodeStack. The
 * popped text is then replaced by three stack entries: the text after the element, the end tag,
 * and the inner text on top. ParseLoop parses the inner text next and then meets the end tag,
 * which EndTagParser uses to close the element.
 */
package com.torrira.dashboardcast.utils.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StartTagParser extends BaseTagParser {

    /**
     * The name excludes '/', so end tags never match here. Group 3 is lazy and stops at the first
     * </name>; closingTag corrects this for nested elements of the same name.
     */
    private final static Pattern startTagPattern = Pattern
            .compile(
                    "^\\s*?<([^/>\\s]+?)(?:\\s+([^>]*))??>(.*?)(</\\1>)(.*)",
                    Pattern.DOTALL);

    private final static Pattern cdataPattern = Pattern.compile("^<!\\[CDATA\\[(.*?)(?:\\]\\]>)(.*)", Pattern.DOTALL);

    private static int nameGroup = 1;
    private static int attributesGroup = 2;
    private static int textGroup = 3;
    private static int endGroup = 4;
    private static int trailingGroup = 5;

    private static int cdataGroup = 1;

    private Matcher matcher;
    private Matcher cdataMatcher;

    public StartTagParser(ParseLoop loop) {
        super(loop);
    }

    @Override
    public final boolean parse(ParseState state) {

        boolean startFound;
        boolean result = true;

        if (matcher == null) {
            matcher = startTagPattern.matcher(state.remaining);
        } else {
            matcher.reset(state.remaining);
        }

        startFound = matcher.find();

        if (startFound) {

            state.popText();

            String nodeName;
            XmlNode n;

            nodeName = matcher.group(nameGroup).trim();

            // A skipped start tag drops the whole element with its content, as only the text after
            // its closing tag is pushed.
            if (state.filtering) {
                state.applyFilters(nodeName);
                // state 3 skips the tag
                if (state.state == 3) {
                    addText(state, matcher);
                    return result;
                }
            }

            state.currentTag = nodeName;

            n = BaseTagParser.createNode(nodeName);

            if (state.filtering) {
                state.levelStack.push(state.state);
            }

            if (state.currentNode == null) {
                state.currentNode = n;
            } else {
                state.currentNode.addChild(n);
            }

            state.nodeStack.add(n);
            state.currentNode = n;

            String attributes;
            attributes = matcher.group(attributesGroup);
            BaseTagParser.parseAttributes(n, attributes);

            // The trailing text goes deepest, then the end tag, then the inner text, so the inner
            // text is parsed first and the trailing text last.
            addText(state, matcher);

            String end = matcher.group(endGroup);
            if (end != null && end.length() > 0) {
                state.pushText(end);
            }

            // The pattern is anchored at ^ and group 5 runs to the end, so group() is the whole
            // remaining text and match offsets index it directly.
            String innerText = matcher.group().substring(matcher.start(textGroup), closingTag(matcher));
            if (innerText != null && innerText.length() > 0) {
                if (cdataMatcher == null) {
                    cdataMatcher = cdataPattern.matcher(innerText);
                } else {
                    cdataMatcher.reset(innerText);
                }
                // Only inner text that starts with a CDATA block is handled here; its content
                // becomes the node text and anything after ]]> is dropped.
                if (cdataMatcher.find()) {
                    // CDATA block found
                    String text = cdataMatcher.group(cdataGroup);
                    state.currentNode.text = text;
                } else {
                    // no CDATA block in this section
                    state.pushText(innerText);
                }
            }

        } else {
            result = false;
        }
        return result;
    }

    /**
     * Index of the end tag that closes the matched element: the lazy match stops at the first end
     * tag of that name, which belongs to a nested element of the same name when there is one.
     */
    private static int closingTag(Matcher matcher) {
        Matcher tags = Pattern.compile("<(/?)" + Pattern.quote(matcher.group(nameGroup)) + "(\\s[^>]*)?>")
                .matcher(matcher.group()).region(matcher.start(textGroup), matcher.end());
        // For <a><a>x</a></a>tail the scan from index 3 sees <a> (depth 1) and </a> at 7 (depth
        // 0), then returns 11; self-closing tags of the name are not counted.
        int depth = 0;
        while (tags.find()) {
            if (tags.group(1).length() > 0) {
                if (depth-- == 0) {
                    return tags.start();
                }
            } else if (!tags.group().endsWith("/>")) {
                depth++;
            }
        }
        return matcher.start(endGroup);
    }

    private static void addText(ParseState state, Matcher matcher) {
        String text = matcher.group().substring(closingTag(matcher) + matcher.group(endGroup).length());
        if (text != null && text.length() > 0) {
            state.pushText(text);
        }
    }

}
