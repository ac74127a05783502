package com.f.a.fetch;

import com.async.core.BufferList;
import com.async.core.DataStream;
import com.async.core.callback.CompletionHandler;
import com.async.core.callback.DataHandler;
import com.async.core.future.AsyncResult;
import com.async.core.future.ResultFuture;
import com.async.core.future.ResultTransform;

import java.nio.charset.Charset;

/**
 * Gathers every chunk of a DataStream and decodes the whole body to a String once the stream ends.
 */
public final class StringFetcher {
    Charset charset;

    public final AsyncResult<String> fetch(DataStream request) {
        String contentType = request.charset();

        final AsyncChain chain = new AsyncChain();

        final BufferList holder = new BufferList();
        // Cancelling the returned result closes the request, so no further data arrives.
        final ResultFuture<BufferList> emitter = new ResultFuture<BufferList>() {
            @Override
            protected final void onCancel() {
                request.close();
            }
        };

        // The data callback fills holder and the end callback completes emitter with it.
        attachCallbacks(request, holder, emitter);

        return (AsyncResult) emitter.then(new ResultTransform() {
            @Override
            protected final void transform(Object value) throws Exception {
                BufferList result = (BufferList) value;
                // A charset set on this fetcher wins over the one the request reports.
                Charset charset = StringFetcher.this.charset;
                if (charset == null && contentType != null)
                    charset = Charset.forName(contentType);
                complete(null, result.readString(charset));
            }
        });
    }

    private void attachCallbacks(DataStream request, final BufferList holder, final ResultFuture<BufferList> emitter) {
        request.setDataCallback(new DataHandler() {
            @Override
            public final void onData(DataStream source, BufferList dataHolder) {
                // Moves each chunk into holder so the full body is kept until the end callback.
                dataHolder.transferTo(holder);
            }
        });
        request.setEndCallback(new CompletionHandler() {
            @Override
            public final void onCompleted(Exception ex) {
                // A stream error completes the result with that error and skips decoding.
                if (ex != null) {
                    emitter.complete(ex, null);
                    return;
                }

                try {
                    emitter.complete(null, holder);
                } catch (Exception ex2) {
                    emitter.complete(ex2, null);
                }
            }
        });
    }
}
