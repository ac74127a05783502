package com.dortara.stream;

import com.dortara.haptics.format.HapticFormatException;

/**
 * A haptic track file read by milliseconds: seek to a time, then read the block there.
 */
public interface HapticStream {
    int getBlockIndex(long ms);

    int getBlockSize();

    long getBlockPhase(long ms);

    boolean seek(int ms);

    // bytes of the file on disk so far; nothing past them is read
    void setAvailableBytes(int available);

    byte[] getHeader();

    void close();

    byte[] readBlock(int ms) throws HapticFormatException;
}
