// Stand-in for the Immersion haptics SDK's header reader interface (HeaderUtils): what
// MappedHapticStream asks of a parsed track header.
package com.dortara.content;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface HeaderParser {
    void parse(ByteBuffer buffer, int length) throws IOException;

    int calculateByteOffset(int ms);

    int getChannelCount();

    int getFrameLength();

    int getIntervalMs();

    void dispose();
}
