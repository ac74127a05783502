/*
 * Handles a closing tag at the very start of the remaining text, which StartTagParser leaves on
 * the stack under the element's inner text. It closes the current element by popping nodeStack,
 * makes the enclosing element or the root current again, restores the filter level saved for the
 * enclosing element and pushes any text after the tag.
 */
package com.torrira.dashboardcast.utils.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EndTagParser extends BaseTagParser {

	private final static Pattern endTagPattern = Pattern.compile("^</([^>\\s]+?)>(.*)", Pattern.DOTALL);

	private static int nameGroup = 1;
	private static int textGroup = 2;

	private Matcher matcher;

	public EndTagParser(ParseLoop loop) {
		super(loop);
	}

	@Override
	public final boolean parse(ParseState state) {

		boolean endFound;
		boolean result = false;

		if (matcher == null) {
			matcher = endTagPattern.matcher(state.remaining);
		} else {
			matcher.reset(state.remaining);
		}

		endFound = matcher.find();

		if (endFound) {
			result = true;

			state.popText();

			String endName = matcher.group(nameGroup).trim();

			boolean skip = false;

			// filters are not consulted again once the state is 2; state 3 skips the tag
			if (state.filtering && state.state != 2) {
				state.applyFilters(endName);
				if (state.state == 3) {
					skip = true;
				}
			}

			if (skip) {
				addText(state, matcher);
				return result;
			}

			// With nothing open, the current node becomes null; otherwise the top is popped
			// whatever the tag's name, which serves only the filter check.
			if (state.nodeStack.empty()) {
				state.currentNode = null;
			} else {
				state.nodeStack.pop();
				state.currentNode = state.nodeStack.empty() ? state.rootNode : state.nodeStack.peek();
			}
			if (state.filtering && !state.levelStack.isEmpty()) {
				state.state = state.levelStack.pop();
				// When levelStack empties, state keeps the value pushed for the element just
				// closed.
				if (!state.levelStack.isEmpty()) {
					state.state = state.levelStack.peek();
				}
			}

			addText(state, matcher);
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
