/*
 * Tests StringFetcher, JsonParser and the ResultList holder, feeding bytes through Feed, a data
 * emitter the test pushes chunks into. The fetcher's future completes when the feed reports its
 * end: with the text decoded in the feed's charset on success, or with the reported exception on
 * failure. The parser's future yields a JSONObject from such a feed, or fails with JSONException
 * when the text isn't an object. Cancelling the future closes the feed.
 */
package com.f.a.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f.a.model.ResultList;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitterBase;
import com.koushikdutta.async.future.Future;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringFetcherTest {

    /** A data stream fed by the test: chunks in, then the end. */
    static final class Feed extends DataEmitterBase {
        final String charset;
        boolean closed;

        Feed(String charset) {
            this.charset = charset;
        }

        /**
         * Bytes go straight to the data callback the fetcher installed, so fetch or parse must be
         * called before send.
         */
        void send(byte[] bytes) {
            getDataCallback().onDataAvailable(this, new ByteBufferList(bytes));
        }

        /**
         * report(null) ends the stream normally; a non-null exception ends it with that error.
         */
        void end(Exception ex) {
            report(ex);
        }

        @Override public String charset() { return charset; }
        @Override public boolean isChunked() { return false; }
        @Override public void pause() {}
        @Override public void resume() {}
        @Override public boolean isPaused() { return false; }
        @Override public AsyncServer getServer() { return null; }
        @Override public void close() { closed = true; }
    }

    @Test
    public void fetchDecodesChunksInTheStreamCharsetAndParsesJson() throws Exception {
        Feed feed = new Feed("ISO-8859-1");
        Future<String> text = new StringFetcher().fetch(feed);
        byte[] body = "caf\u00e9 cr\u00e8me".getBytes(StandardCharsets.ISO_8859_1);
        // Two chunks check that the result joins every chunk received before the end.
        feed.send(java.util.Arrays.copyOfRange(body, 0, 4));
        feed.send(java.util.Arrays.copyOfRange(body, 4, body.length));
        feed.end(null);
        assertEquals("caf\u00e9 cr\u00e8me", text.get());

        Feed json = new Feed("UTF-8");
        Future<JSONObject> parsed = new JsonParser().parse(json);
        json.send("{\"name\":\"\u00fcber\",\"n\":2}".getBytes(StandardCharsets.UTF_8));
        json.end(null);
        assertEquals("\u00fcber", parsed.get().getString("name"));
        assertEquals(2, parsed.get().getInt("n"));
    }

    @Test
    public void streamErrorsAndBadJsonFailTheResultAndCancelClosesTheStream() throws Exception {
        Feed broken = new Feed(null);
        Future<String> text = new StringFetcher().fetch(broken);
        broken.send("partial".getBytes(StandardCharsets.UTF_8));
        broken.end(new java.io.IOException("reset"));
        assertCause(text, java.io.IOException.class);

        Feed notJson = new Feed(null);
        Future<JSONObject> parsed = new JsonParser().parse(notJson);
        // An array is valid JSON but not an object, so parsing fails with JSONException.
        notJson.send("[1, 2]".getBytes(StandardCharsets.UTF_8));
        notJson.end(null);
        assertCause(parsed, JSONException.class);

        Feed cancelled = new Feed(null);
        assertTrue(new StringFetcher().fetch(cancelled).cancel());
        assertTrue(cancelled.closed);
    }

    @Test
    public void resultListKeepsTheFirstValue() {
        ResultList<String> list = new ResultList<String>();
        // setValue ignores null and any value after the first non-null one, so "first" stays.
        list.setValue(null);
        list.setValue("first");
        list.setValue("second");
        assertEquals("first", list.<String>getValue());
    }

    /**
     * Unwraps the ExecutionException and checks its cause, failing the test if the future
     * completed normally.
     */
    private static void assertCause(Future<?> future, Class<?> type) throws InterruptedException {
        try {
            future.get();
            fail("expected " + type.getSimpleName());
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), type.isInstance(e.getCause()));
        }
    }
}
