/*
 * Consumes a self-closing tag such as <img src="x"/> at the start of the remaining text. The tag
 * becomes a child of the current node, if there is one, with its attributes, and the text after
 * the tag replaces the popped text on the stack. The node is not pushed on nodeStack, since it has
 * no content left to parse.
 */
package com.torrira.dashboardcast.utils.xml;

import app.logging.ErrorReporter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmptyTagParser extends BaseTagParser {

	public final static String TAG = EmptyTagParser.class.getSimpleName();

	/**
	 * The attribute group stops at the first '>', so only a leading tag that ends in '/>' matches;
	 * for <img src="x"/> it captures src="x".
	 */
	private final static Pattern emptyTagPattern = Pattern
			.compile("^\\s*<([^>\\s]+)(?:\\s*([^>]*)\\s*)??/>(.*)", Pattern.DOTALL);

	private static int nameGroup = 1;
	private static int attributesGroup = 2;
	private static int emptyGroup = 3;
	private static int textGroup = 3;

	private Matcher matcher;

	public EmptyTagParser(ParseLoop loop) {
		super(loop);
	}

	@Override
	public final boolean parse(ParseState state) {

		boolean emptyFound;
		boolean result = true;

		if (matcher == null) {
			matcher = emptyTagPattern.matcher(state.remaining);
		} else {
			matcher.reset(state.remaining);
		}

		emptyFound = matcher.find();

		if (emptyFound) {

			state.popText();

			String nodeName;
			XmlNode n;

			nodeName = matcher.group(nameGroup).trim();

			boolean skip = false;

			// filters are not consulted again once the state is 2; state 3 skips the tag
			if (state.filtering && state.state != 2) {
				state.applyFilters(nodeName);
				if (state.state == 3) {
					skip = true;
				}
			}

			// A skipped tag adds no node, yet the call still reports a match so that the loop
			// moves on to the trailing text.
			if (skip) {
				addText(state, matcher);
				return result;
			}

			n = BaseTagParser.createNode(nodeName);

			if (state.currentNode != null) {
				state.currentNode.addChild(n);
			} else {
				ErrorReporter.log("Current Node is null");
			}

			String attributes;
			attributes = matcher.group(attributesGroup);
			BaseTagParser.parseAttributes(n, attributes);

			addText(state, matcher);
		} else {
			result = false;
		}
		return result;
	}

	private static void addText(ParseState state, Matcher matcher) {
		String text = matcher.group(textGroup);
		if (text != null && text.length() > 0) {
			state.pushText(text);
		}
	}

}
