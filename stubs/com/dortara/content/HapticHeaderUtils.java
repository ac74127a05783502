// Stand-in for the Immersion haptics SDK's HapticHeaderUtils. It reads the header fields that
// PcmHapticStream reads (at the header start: major, minor, encoding, one spare byte, int sample
// rate, 2-byte bits per sample, 1-byte channel count; little-endian) and treats the data as frames
// of 16 samples per channel: frame length 16 * channels * bytes per sample, interval 16000 / rate ms.
package com.dortara.content;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HapticHeaderUtils implements HeaderParser {
    private int sampleRate;
    private int bytesPerSample;
    private int channelCount;

    @Override
    public void parse(ByteBuffer buffer, int length) throws IOException {
        if (length < 11 || buffer.remaining() < 11) {
            throw new IOException("haptic header too short: " + length);
        }
        buffer.position(buffer.position() + 4);
        sampleRate = buffer.getInt();
        bytesPerSample = Math.max(1, buffer.getShort() / 8);
        channelCount = buffer.get();
        if (sampleRate <= 0 || channelCount <= 0) {
            throw new IOException("bad haptic header");
        }
    }

    @Override
    public int calculateByteOffset(int ms) {
        return (int) ((long) ms * sampleRate / 1000) * channelCount * bytesPerSample;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public int getFrameLength() {
        return 16 * channelCount * bytesPerSample;
    }

    @Override
    public int getIntervalMs() {
        return sampleRate == 0 ? 0 : 16000 / sampleRate;
    }

    @Override
    public void dispose() {
        sampleRate = 0;
        channelCount = 0;
    }
}
