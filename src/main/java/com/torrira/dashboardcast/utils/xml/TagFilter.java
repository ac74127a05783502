package com.torrira.dashboardcast.utils.xml;

/**
 * Lets callers decide per tag how parsing proceeds, given the enclosing tag.
 */
public interface TagFilter {

	// Returning 4 leaves the decision to the next filter; any other value
	// becomes the parse state (3 skips the tag).
	public int evaluate(String parentTag, String tag);
}
