/*
 * Mutable state shared by ParseLoop and the tag parsers: a stack of text still to parse whose top
 * is mirrored in remaining, the stack of open nodes, the saved filter levels, and the current
 * node, which starts as the unnamed root.
 */
package com.torrira.dashboardcast.utils.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public final class ParseState {

	XmlNode rootNode;

	String remaining;
	String currentTag;

	boolean filtering;
	List<TagFilter> filters;

	Stack<Integer> levelStack;
	private Stack<String> textStack;

	Stack<XmlNode> nodeStack;

	int state;
	XmlNode currentNode;

	public ParseState() {
		super();
		rootNode = new XmlNode();
		state = -1;
		filtering = false;
		filters = new ArrayList<TagFilter>();
		levelStack = new Stack<Integer>();
		textStack = new Stack<String>();
		nodeStack = new Stack<XmlNode>();
		currentNode = rootNode;
	}

	/**
	 * Asks the filters about the tag in order; the first answer other than 4
	 * becomes the current state.
	 */
	protected final void applyFilters(String tag) {
		int state;

		if (filters == null) {
			return;
		}
		int count = filters.size();

		if (count == 0) {
			return;
		}

		for (int i = 0; i < count; i++) {
			TagFilter filter = filters.get(i);
			// currentTag, the last start tag accepted, is passed as the parent; if every filter
			// answers 4, state is left unchanged.
			state = filter.evaluate(currentTag, tag);
			if (state != 4) {
				this.state = state;
				return;
			}
		}
	}

	public final void pushText(String text) {
		textStack.add(text);
		remaining = text;
	}

	/**
	 * @return the popped text
	 */
	public final String popText() {
		String text = null;

		// Popping an empty stack returns null and clears remaining; otherwise the next entry down
		// becomes remaining.
		if (textStack.empty()) {
			remaining = null;
		} else {
			text = textStack.pop();
			remaining = textStack.empty() ? null : textStack.peek();
		}
		return text;
	}

}
