/*
 * Turns a completed string result into a JSONObject and completes the future with it; malformed
 * text makes the JSONObject constructor throw from transform.
 */
package com.f.a.fetch;

import com.koushikdutta.async.future.TransformFuture;

import org.json.JSONObject;

public final class JsonParserCallback extends TransformFuture {
    final JsonParser parser;

    public JsonParserCallback(JsonParser parser) {
        this.parser = parser;
    }

    @Override
    protected final void transform(Object result) throws Exception {
        String text = (String) result;
        setComplete(null, new JSONObject(text));
    }
}
