package com.f.a.model;

import com.koushikdutta.async.ByteBufferList;

/**
 * Defaults: start at offset 0 with buffers of 4096, mode fixed to ByteBufferList.MAX_ITEM_SIZE.
 */
public final class ReadOptions {
    public int offset = 0;
    public int bufferSize = 4096;

    public final int mode = ByteBufferList.MAX_ITEM_SIZE;
}
