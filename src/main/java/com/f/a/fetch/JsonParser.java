/*
 * Parses an emitter's whole body as a JSON object by chaining a string read into a JSON transform.
 */
package com.f.a.fetch;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.future.Future;

import org.json.JSONObject;

public final class JsonParser {
    public final Future<JSONObject> parse(DataEmitter request) {
        return (Future) new StringFetcher().fetch(request).then(new JsonParserCallback(this));
    }
}
