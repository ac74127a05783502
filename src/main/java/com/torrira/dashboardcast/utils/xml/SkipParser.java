/*
 * Works on ParseState.remaining: parse swaps it for the text after the skipped construct, and
 * isSkippable lets callers test for a match first.
 */
package com.torrira.dashboardcast.utils.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Consumes a processing instruction, comment or DOCTYPE at the front of the remaining text.
 */
public final class SkipParser implements Parser {

	/**
	 * Lazy .*? stops at the first closing marker, and DOTALL lets constructs span lines; "<!-- a
	 * -->\n<x/>" leaves group 1 as "\n<x/>".
	 */
	private final static Pattern skipPattern = Pattern.compile(
			"^\\s*(?:<\\?.*?\\?>|<!--.*?-->|<!DOCTYPE[^>]*>)(.*)", Pattern.DOTALL);

	public static boolean isSkippable(String remaining) {
		return remaining != null && skipPattern.matcher(remaining).find();
	}

	@Override
	public final boolean parse(ParseState state) {
		Matcher matcher = skipPattern.matcher(state.remaining);
		if (!matcher.find()) {
			return false;
		}
		state.popText();
		String rest = matcher.group(1);
		// An empty rest pushes nothing, so text that was only a comment leaves no entry behind.
		if (rest != null && rest.length() > 0) {
			state.pushText(rest);
		}
		return true;
	}
}
