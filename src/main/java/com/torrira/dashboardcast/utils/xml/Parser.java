package com.torrira.dashboardcast.utils.xml;

/**
 * ParseLoop tries each Parser in turn, stopping at the first returning true.
 */
public interface Parser {

	public boolean parse(ParseState state);
}
