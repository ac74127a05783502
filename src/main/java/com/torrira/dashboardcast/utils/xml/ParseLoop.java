/*
 * Drives the parse. It holds one ParseState and repeatedly tries to consume the text at the top of
 * its text stack: first with skipParser when SkipParser.isSkippable accepts the text, then with
 * the empty, start and end tag parsers in that order. Text that no parser accepts is popped and
 * stored as the current node's text, and the loop ends once the stack is empty.
 */
package com.torrira.dashboardcast.utils.xml;

import app.logging.ErrorReporter;
import java.util.ArrayList;
import java.util.List;

public class ParseLoop {

    public static final String TAG = ParseLoop.class.getSimpleName();

    private List<TagFilter> filters;

    private SkipParser skipParser;
    private ArrayList<Parser> parsers;
    ParseState state;

    public ParseLoop(StringBuilder buffer, List<TagFilter> filters) {

        this.parsers = new ArrayList<Parser>();
        this.state = new ParseState();

        this.filters = filters;

        // init the state
        if (buffer != null) {
            try {
                this.state.pushText(buffer.toString());
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the constructor returns before filters and parsers are set
                // up, and remaining stays null, so parseAll returns false at once.
                ErrorReporter.logError("OutOfMemoryError", e);
                return;
            }
        }

        this.state.filters = this.filters;

        if (this.filters != null && this.filters.size() > 0) {
            this.state.filtering = true;
        }

        // init the parsers
        skipParser = new SkipParser();

        // The empty-tag parser must run before the start-tag parser, whose pattern would otherwise
        // read <a x="1"/> as opening an element closed by a later </a>.
        this.parsers.add(new EmptyTagParser(this));
        this.parsers.add(new StartTagParser(this));
        this.parsers.add(new EndTagParser(this));

    }

    public final boolean parseAll() {

        boolean match = false;
        boolean aParseFailed = false;
        boolean parsed;
        boolean parseTextFailed = false;

        while (true) {

            if (parseTextFailed) {
                break;
            }

            if (state.remaining == null) {
                return match;
            }

            parsed = false;

            if (SkipParser.isSkippable(state.remaining)) {
                parsed = skipParser.parse(state);
            }

            aParseFailed = false;

            if (parsed) {
                match = true;
            } else {
                for (int i = 0; i < parsers.size(); i++) {
                    if (parsers.get(i).parse(state)) {
                        match = true;
                        aParseFailed = false;
                        break;
                    } else {
                        aParseFailed = true;
                    }
                }
            }

            if (aParseFailed) {
                parseTextFailed = true;
            }

            String text;
            XmlNode node;

            // no parser matched: the remaining text belongs to the current node
            if (parseTextFailed) {
                // Unmatched text such as hi<b/> is stored whole as the current node's text,
                // replacing any earlier value; an empty stack gives null and ends the loop.
                text = state.popText();
                node = state.currentNode;
                if (text != null) {
                    if (node != null) {
                        node.text = text;
                    }
                    parseTextFailed = false;
                }
            }
            if (state.remaining == null) {
                parseTextFailed = true;
            }
        }

        return match;
    }
}
