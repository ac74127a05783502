// Stand-in for the Immersion haptics SDK's HapticFileInformation: the fields of a PCM haptic
// track header, filled in through HapticHeaderFields.
package com.dortara.haptics.format;

public class HapticHeader {
    public final int sampleRate;
    public final int bitsPerSample;
    public final int channelCount;
    public final int dataSize;
    public final int dataOffset;

    public HapticHeader(HapticHeaderFields fields) {
        sampleRate = fields.sampleRate;
        bitsPerSample = fields.bitsPerSample;
        channelCount = fields.channelCount;
        dataSize = fields.dataSize;
        dataOffset = fields.dataOffset;
    }

    public static class HapticHeaderFields {
        public String filePath;
        public int fileSize;
        public byte majorVersion;
        public byte minorVersion;
        public byte encoding;
        public byte formatFlags;
        public int sampleRate;
        public int bitsPerSample;
        public int channelCount;
        public int[] channelMap;
        public int dataSize;
        public int dataOffset;
    }
}
