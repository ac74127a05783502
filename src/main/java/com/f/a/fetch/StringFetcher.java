/*
 * Reads an emitter's body into memory and decodes it to a String asynchronously. fetch attaches a
 * data callback that drains each chunk into one shared ByteBufferList, and an end callback that
 * completes a SimpleFuture with that list or with the end error. A TransformFuture chained on that
 * future then decodes the collected bytes. The charset field, when set, takes precedence over the
 * charset the emitter reports.
 */
package com.f.a.fetch;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.future.TransformFuture;

import java.nio.charset.Charset;

public final class StringFetcher {
    Charset charset;

    public final Future<String> fetch(DataEmitter request) {
        String charsetName = request.charset();

        final AsyncChain chain = new AsyncChain();

        final ByteBufferList holder = new ByteBufferList();
        final SimpleFuture<ByteBufferList> bodyFuture = new SimpleFuture<ByteBufferList>() {
            @Override
            protected final void cancelCleanup() {
                // Cancelling the body future closes the emitter so it stops delivering data.
                request.close();
            }
        };

        // The data callback fills holder and the end callback completes bodyFuture with it.
        attachCallbacks(request, holder, bodyFuture);

        return (Future) bodyFuture.then(new TransformFuture() {
            @Override
            protected final void transform(Object value) throws Exception {
                ByteBufferList result = (ByteBufferList) value;
                Charset charset = StringFetcher.this.charset;
                // Charset.forName throws for an unknown name, which fails the transformed future
                // instead of returning text.
                if (charset == null && charsetName != null)
                    charset = Charset.forName(charsetName);
                setComplete(null, result.readString(charset));
            }
        });
    }

    private void attachCallbacks(DataEmitter request, final ByteBufferList holder, final SimpleFuture<ByteBufferList> bodyFuture) {
        request.setDataCallback(new DataCallback() {
            @Override
            public final void onDataAvailable(DataEmitter source, ByteBufferList dataHolder) {
                // Appends this chunk's bytes to holder, so chunks accumulate in arrival order
                // until the end callback fires.
                dataHolder.get(holder);
            }
        });
        request.setEndCallback(new CompletedCallback() {
            @Override
            public final void onCompleted(Exception ex) {
                // An end error completes the future with that error and no body, so the decode
                // step never runs.
                if (ex != null) {
                    bodyFuture.setComplete(ex, null);
                    return;
                }

                try {
                    bodyFuture.setComplete(null, holder);
                } catch (Exception ex2) {
                    bodyFuture.setComplete(ex2, null);
                }
            }
        });
    }
}
