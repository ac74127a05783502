package com.f.a.fetch;

/**
 * Holds no state; JsonParserCallback only keeps a reference to one.
 */
public final class JsonParser {
}
