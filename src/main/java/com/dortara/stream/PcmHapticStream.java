/*
 * Streams fixed-duration PCM haptic blocks from a file through two adjacent memory-mapped windows
 * of up to 4096 bytes each. openFile waits until enough bytes are available, then readHeader
 * decodes the header fields into a HapticHeader and derives the block size. seek turns
 * milliseconds into a frame-aligned byte offset and maps the current and next windows there.
 * readBlock copies blocks in sequence, spills into the next window and advances when the current
 * one runs out, and mapWindow refuses any window beyond the available byte count.
 */
package com.dortara.stream;

import android.os.SystemClock;

import com.dortara.haptics.format.HapticFormatException;
import com.dortara.haptics.format.HapticHeader;
import com.dortara.haptics.util.AccessTimer;
import com.dortara.haptics.util.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class PcmHapticStream implements HapticStream {
    /**
     * Block duration in milliseconds; the field is static, so every instance shares it.
     */
    private static int bufferMs = 40;
    /**
     * Bytes in one block, derived in readHeader from bufferMs and the header fields.
     */
    private int blockSize;
    private File file;
    private HapticHeader header;
    private FileChannel channel;
    private MappedWindow current;
    private String path;
    private MappedWindow next;
    private IoUtils source;
    private int available;
    private final AccessTimer timer = new AccessTimer();

    public PcmHapticStream(String path, IoUtils source) {
        this.path = null;
        this.source = null;
        this.path = path;
        this.source = source;
    }

    private static boolean isOutsideWindow(MappedWindow mappedWindow, int n) {
        return n < mappedWindow.start || isAfterWindow(mappedWindow, n);
    }

    private static boolean isAfterWindow(MappedWindow mappedWindow, int n) {
        return n >= mappedWindow.buffer.capacity() + mappedWindow.start;
    }

    /**
     * Maps the window after next before shifting, so a HapticFormatException leaves current and
     * next unchanged; readBlock relies on this when it rewinds.
     */
    private void advanceWindow() throws HapticFormatException, IOException {
        if (this.next != null) {
            final MappedWindow window = this.mapWindow(this.next.start + 4096);
            this.current = this.next;
            this.next = window;
        }
    }

    @Override
    public final int getBlockSize() {
        return bufferMs;
    }

    /**
     * This stream has no block index or phase: getBlockIndex and getBlockPhase both return 0.
     */
    @Override
    public final int getBlockIndex(long ms) {
        return 0;
    }

    @Override
    public final long getBlockPhase(long ms) {
        return 0L;
    }

    @Override
    public final boolean seek(int n) {
        boolean b = false;
        if (!this.openFile()) {
            return false;
        }
        // Turns ms into a sample index using long arithmetic, so n * sampleRate cannot overflow an
        // int.
        final int sampleIndex = (int) ((long) n * this.header.sampleRate / 1000);
        final int frameBits = this.header.bitsPerSample * this.header.channelCount;
        final float wholeBytes = frameBits / 8;
        n = (int) wholeBytes;
        // Example: 12-bit mono is one whole byte plus a remainder, so each frame takes 2 bytes;
        // 16-bit stereo takes 4.
        int frameBytes;
        // Round the frame size up to whole bytes.
        if (frameBits / 8.0f > wholeBytes) {
            frameBytes = n + 1;
        } else {
            frameBytes = n;
        }
        // Example: 500 ms at 8000 Hz, 16-bit stereo, gives 4000 samples * 4 = 16000 bytes.
        n = frameBytes * sampleIndex;
        // Past dataSize, mapWindow returns null windows, so seek can still return true while
        // readBlock then returns null.
        if (this.current == null || isOutsideWindow(this.current, n)) {
            try {
                // Remaps unless n and a full block after it lie inside the next window; windows
                // here are adjacent, 4096 bytes apart.
                if (this.next == null || (isOutsideWindow(this.next, n) || isAfterWindow(this.next, this.blockSize + n))) {
                    if (this.current == null || this.current.start != n) {
                        this.current = mapWindow(n);
                    }
                    if (this.next == null || this.next.start != n + 4096) {
                        this.next = mapWindow(n + 4096);
                    }
                    b = true;
                } else {
                    this.advanceWindow();
                    if (this.current != null) {
                        ((Buffer) this.current.buffer).position((n - this.current.start) % this.current.buffer.capacity());
                        b = true;
                    }
                    b = true;
                }
            } catch (HapticFormatException hapticFormatException) {
                // Not enough bytes are available yet, so the seek fails and can be repeated later.
                hapticFormatException.getMessage();
                b = false;
            } catch (IOException ex) {
                ex.printStackTrace();
                b = false;
            }
        } else {
            if (this.current != null) {
                ((Buffer) this.current.buffer).position((n - this.current.start) % this.current.buffer.capacity());
            }
            b = true;
        }
        return b;
    }

    @Override
    public final void setAvailableBytes(int available) {
        this.available = available;
        // Every update tries to open the file again. This returns false until at least 4096 + 8192
        // bytes are available, and true once the header is stored.
        this.openFile();
    }

    /**
     * Returns true at once when a header is stored. Otherwise it needs the byte threshold, then
     * resolves the file through source and reads the header with the channel it keeps open.
     */
    private boolean openFile() {
        boolean openHeader = false;
        RandomAccessFile randomAccessFile = null;
        try {
            if (this.header != null) {
                openHeader = true;
            } else if (this.available < 4096 + 8192) {
                openHeader = false;
            } else {
                if (this.file == null) {
                    this.file = this.source.resolveFile(this.path);
                }
                if (this.channel == null) {
                    randomAccessFile = new RandomAccessFile(this.file, "r");
                    this.channel = randomAccessFile.getChannel();
                }
                if (this.channel == null) {
                    openHeader = false;
                } else {
                    openHeader = this.readHeader();
                }
            }
        } catch (FileNotFoundException ex) {
            ex.getMessage();
            IoUtils.closeQuietly(randomAccessFile);
            IoUtils.closeQuietly(this.channel);
        } catch (Exception ex2) {
            // Other failures are printed and return false. These include a
            // BufferUnderflowException from a header too short for the fields that readHeader
            // reads.
            ex2.printStackTrace();
        }
        return openHeader;
    }

    private boolean readHeader() {
        boolean b;
        try {
            final ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) lengthBuffer).position(0);
            byte headerRead;
            // The header length is stored at offset 16.
            if (this.channel.read(lengthBuffer, 16L) == 4) {
                ((Buffer) lengthBuffer).flip();
                final int headerLength = lengthBuffer.getInt();
                // Rejects a negative length, or a header that would run past the end of the file.
                if (headerLength < 0 || (long) headerLength + 8 + 20 > this.channel.size()) {
                    return false;
                }
                final int headerEnd = headerLength + 8 + 20;
                final ByteBuffer headerBuffer = ByteBuffer.allocate(headerEnd);
                headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
                if (this.channel.read(headerBuffer, 0L) == headerEnd) {
                    ((Buffer) headerBuffer).flip();
                    final HapticHeader.HapticHeaderFields hapticHeaderFields = new HapticHeader.HapticHeaderFields();
                    hapticHeaderFields.filePath = this.file.getAbsolutePath();
                    ((Buffer) headerBuffer).position(4);
                    // fileSize is the int at offset 4 plus 8.
                    hapticHeaderFields.fileSize = headerBuffer.getInt() + 8;
                    ((Buffer) headerBuffer).position(20);
                    hapticHeaderFields.majorVersion = headerBuffer.get();
                    hapticHeaderFields.minorVersion = headerBuffer.get();
                    hapticHeaderFields.encoding = headerBuffer.get();
                    ((Buffer) headerBuffer).position(24);
                    hapticHeaderFields.sampleRate = headerBuffer.getInt();
                    // Two bytes, low byte first.
                    hapticHeaderFields.bitsPerSample = (headerBuffer.get() | headerBuffer.get() << 8);
                    final int channelCount = headerBuffer.get();
                    hapticHeaderFields.channelCount = channelCount;
                    final int[] channelMap = new int[channelCount];
                    // Channel map entries follow the count byte, so every later field shifts with
                    // the channel count.
                    for (byte index = 0; index < channelCount; index = (byte)(index + 1)) {
                        channelMap[index] = headerBuffer.get();
                    }
                    hapticHeaderFields.channelMap = channelMap;
                    hapticHeaderFields.formatFlags = headerBuffer.get();
                    ((Buffer) headerBuffer).position(headerBuffer.position() + 4);
                    hapticHeaderFields.dataSize = headerBuffer.getInt();
                    // Data begins right after dataSize, 40 + channelCount bytes in; for stereo
                    // that is 42.
                    hapticHeaderFields.dataOffset = headerBuffer.position();
                    this.header = new HapticHeader(hapticHeaderFields);
                    // Evaluated left to right in int arithmetic: 8000 Hz, 16-bit stereo gives 40 *
                    // 8000 / 1000 = 320, then 320 * 16 * 2 / 8 = 1280 bytes.
                    this.blockSize = PcmHapticStream.bufferMs * this.header.sampleRate / 1000 * this.header.bitsPerSample * this.header.channelCount / 8;
                    headerRead = 1;
                } else {
                    headerRead = 0;
                }
            } else {
                headerRead = 0;
            }
            b = (headerRead != 0);
        } catch (IOException ex) {
            ex.printStackTrace();
            b = false;
        }
        return b;
    }

    @Override
    public final byte[] getHeader() {
        // No raw header bytes are kept, so an empty array is returned.
        return new byte[0];
    }

    @Override
    public final void close() {
        IoUtils.closeQuietly(this.channel);
    }

    /**
     * Reads blocks in sequence from the window position left by seek and by earlier reads; the ms
     * argument does not move that position.
     */
    @Override
    public final byte[] readBlock(int ms) throws HapticFormatException {
        byte[] array;
        if (this.current == null) {
            array = null;
        } else if (this.current.start + this.current.buffer.position() >= this.header.dataSize) {
            // Returns null once the absolute read position reaches dataSize.
            array = null;
        } else {
            byte[] block = null;
            try {
                block = new byte[this.blockSize];
                // An exact fit also advances, because the current window is then used up.
                if (this.blockSize >= this.current.buffer.remaining()) {
                    // Take the rest of this window and fill up from the next one.
                    final int remaining = this.current.buffer.remaining();
                    int fromNext = this.blockSize - remaining;
                    this.current.buffer.get(block, 0, remaining);
                    if (fromNext > 0 && this.next != null) {
                        // Near the end of the data the next window may be short, and the unfilled
                        // block bytes stay zero.
                        if (this.next.buffer.remaining() < fromNext) {
                            fromNext = this.next.buffer.remaining();
                        }
                        this.next.buffer.get(block, remaining, fromNext);
                    }
                    try {
                        this.advanceWindow();
                    } catch (HapticFormatException ex) {
                        // The window after them is not there yet: put the bytes back for the next try.
                        ((Buffer) this.current.buffer).position(this.current.buffer.position() - remaining);
                        ((Buffer) this.next.buffer).position(this.next.buffer.position() - fromNext);
                        // The enclosing handler catches the rethrown exception, so the caller
                        // receives null rather than an exception.
                        throw ex;
                    }
                } else {
                    this.current.buffer.get(block, 0, this.blockSize);
                }
            } catch (Exception ex) {
                // Any failure here is printed and returns null.
                ex.printStackTrace();
                block = null;
            }
            array = block;
        }
        return array;
    }

    private MappedWindow mapWindow(int start) throws IOException, HapticFormatException {
        timer.lastAccessTime = SystemClock.elapsedRealtime();

        MappedWindow window = null;
        // Returns null for a start at or beyond dataSize.
        if (start < header.dataSize) {
            final long position = header.dataOffset + start;
            int length;
            // Windows hold 4096 bytes, and the last holds whatever remains: dataSize 10000 gives
            // windows at 0, 4096 and 8192, the last one 1808 bytes long.
            if (start + 4096 <= header.dataSize) {
                length = 4096;
            } else {
                length = header.dataSize - start;
            }

            // Refuses bytes beyond the count that setAvailableBytes has reported.
            if (position + length > available) {
                throw new HapticFormatException("Not enough bytes available yet.");
            }

            final MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, position, length);
            if (buffer != null) {
                // PCM samples in these windows are read as little-endian.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                window = new MappedWindow();
                window.buffer = buffer;
                window.start = start;
            }
        }

        return window;
    }

    /**
     * start is the data-relative offset of buffer index 0; mapWindow adds dataOffset to it when
     * mapping.
     */
    private static final class MappedWindow {

        public MappedByteBuffer buffer;

        public int start;
    }
}
