/*
 * Streams haptic data blocks from a file through two read-only memory-mapped windows over the data
 * section. openFile resolves and opens the file, and readHeader locates the data and lets the
 * HeaderParser set the block length and interval. seek must succeed before readBlock returns
 * anything, because seek maps the current window and the one after it. readBlock then copies
 * half-overlapping blocks and switches to the next window when the current one runs low. mapWindow
 * refuses any window that reaches past the byte count reported through setAvailableBytes.
 */
package com.dortara.stream;

import android.os.SystemClock;

import com.dortara.content.HapticHeaderUtils;
import com.dortara.content.HeaderParser;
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

public final class MappedHapticStream implements HapticStream {
    /**
     * Interval per block in milliseconds; it stays 80 until readHeader replaces it with the
     * parser's positive interval.
     */
    private int bufferMs = 80;
    /**
     * Bytes per block read, twice the parser's frame length; zero until a header has been read.
     */
    private int windowSize = 0;
    /**
     * Count of file bytes known to be readable; mapWindow throws rather than map past it.
     */
    private int available;
    private FileChannel channel;
    private MappedWindow current;
    /**
     * Length of the data section counted from dataStart; seek, readBlock and mapWindow compare
     * data-relative offsets against it.
     */
    private int dataEnd;
    private int dataStart;
    private File file;
    private byte[] headerBytes;
    private HeaderParser parser;
    private String path;
    private HapticHeader header;
    private IoUtils source;
    /**
     * Window mapped ahead of current, so a seek or read that runs into it can switch windows
     * without remapping.
     */
    private MappedWindow next;
    private int mode = 0;
    private final AccessTimer timer = new AccessTimer();

    public MappedHapticStream(String path, IoUtils source, int mode) {
        this.path = null;
        this.source = null;
        this.headerBytes = null;
        this.path = path;
        this.source = source;
        this.parser = new HapticHeaderUtils();
        this.mode = mode;
    }

    /**
     * True when data offset n lies before the window or at or past its end; for example, a window
     * at 1000 with capacity 1024 holds offsets 1000 to 2023.
     */
    private static boolean isOutsideWindow(MappedWindow mappedWindow, int n) {
        return n < mappedWindow.start || n >= mappedWindow.buffer.capacity() + mappedWindow.start;
    }

    private static boolean isAfterWindow(MappedWindow mappedWindow, int n) {
        return n >= mappedWindow.buffer.capacity() + mappedWindow.start;
    }

    /**
     * Current takes over next first; the new next window is then mapped 1024 bytes past the old
     * next start, minus half a block, so consecutive windows overlap.
     */
    private void advanceWindow() throws HapticFormatException, IOException {
        if (this.next != null) {
            int i = this.next.start + 1024;
            this.current = this.next;
            this.next = mapWindow(i - (this.windowSize / 2));
        }
    }

    /**
     * Turns a time in milliseconds into a data byte offset through the parser, giving 0 when there
     * is no parser.
     */
    private int byteOffset(int n) {
        int i = 0;
        if (this.parser != null) {
            i = this.parser.calculateByteOffset(n);
        }
        return i;
    }

    @Override
    public final int getBlockIndex(long ms) {
        int i = 0;
        int offset = this.byteOffset((int) ms);
        // Mode 2 counts 16-byte units, and modes 3 and up count 16 bytes per channel: offset 480
        // gives 30 in mode 2 and 15 in mode 3 with two channels. Lower modes always give 0.
        if (this.mode == 2) {
            i = offset / 16;
        } else if (this.mode >= 3) {
            if (this.parser != null) {
                i = this.parser.getChannelCount();
            }
            i = offset / (i * 16);
        }
        return i;
    }

    @Override
    public final int getBlockSize() {
        return bufferMs;
    }

    @Override
    public final long getBlockPhase(long ms) {
        // Scales the position within the current interval to the range 0 to 15: with bufferMs 80,
        // ms 200 leaves 40, and 40 * 16 / 80 gives 8.
        return ms % this.bufferMs * 16L / this.bufferMs;
    }

    @Override
    public final boolean seek(int n) {
        boolean b = false;

        // Opening also reads the header, which supplies the dataEnd and windowSize values used
        // below.
        if (!this.openFile()) {
            b = false;
        } else {
            n = this.byteOffset(n);
            // Offsets at or past the data end cannot be mapped, so the seek fails.
            if (n >= this.dataEnd) {
                b = false;
            } else if (this.current == null || MappedHapticStream.isOutsideWindow(this.current, n)) {
                // Reached only when n is outside the current window: the next window is either
                // reused or both windows are remapped.
                try {
                    // Remaps unless both n and a whole block after it fall inside the next window.
                    if (this.next == null || (MappedHapticStream.isOutsideWindow(this.next, n) || MappedHapticStream.isAfterWindow(this.next, n + this.windowSize))) {
                        if (this.current == null || this.current.start != n) {
                            this.current = mapWindow(n);
                        }
                        // Places the next window 1024 bytes after n minus half a block, the same
                        // spacing advanceWindow uses.
                        if (this.next == null || this.next.start != n + 1024 - this.windowSize / 2) {
                            this.next = mapWindow(n + 1024 - (this.windowSize / 2));
                        }
                        b = true;
                    } else {
                        // n lies inside next, so next becomes current and the buffer position is
                        // set to n within it.
                        this.advanceWindow();
                        if (this.current != null) {
                            ((Buffer) this.current.buffer).position((n - this.current.start) % this.current.buffer.capacity());
                            b = true;
                        }
                        b = true;
                    }
                } catch (HapticFormatException ex) {
                    // mapWindow throws when a window would reach past the available bytes, so the
                    // seek reports failure; it can be repeated once setAvailableBytes reports
                    // more.
                    b = false;
                } catch (IOException ex2) {
                    b = false;
                }
            } else {
                if (this.current != null) {
                    ((Buffer) this.current.buffer).position((n - this.current.start) % this.current.buffer.capacity());
                }
                b = true;
            }
        }
        return b;
    }

    @Override
    public final void setAvailableBytes(int available) {
        this.available = available;
        // Only a zero or negative count opens the file here; with a positive count the file is
        // opened by the next seek.
        if (this.available <= 0) {
            this.available = available;
            this.openFile();
        }
    }

    /**
     * Resolves the file once, through source when set and from the raw path otherwise, and keeps
     * the channel open across calls. Nothing in this class assigns header, so every call reads and
     * parses the header again.
     */
    private boolean openFile() {
        boolean b = false;
        RandomAccessFile randomAccessFile = null;
        try {
            if (this.header != null) {
                b = true;
            } else {
                if (this.file == null) {
                    if (this.source != null) {
                        this.file = this.source.resolveFile(this.path);
                    } else if (this.path != null) {
                        this.file = new File(this.path);
                    } else {
                        return false;
                    }
                }
                if (this.channel == null) {
                    randomAccessFile = new RandomAccessFile(this.file, "r");
                    this.channel = randomAccessFile.getChannel();
                }
                if (this.channel == null) {
                    b = false;
                } else {
                    b = this.readHeader();
                }
            }
        } catch (FileNotFoundException ex) {
            // A missing file closes whatever was opened and returns false.
            IoUtils.closeQuietly(randomAccessFile);
            IoUtils.closeQuietly(this.channel);
        } catch (Exception ex2) {
            // Any other failure is printed and returns false.
            ex2.printStackTrace();
        }
        return b;
    }

    private boolean readHeader() {
        boolean b = false;
        try {
            final ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) lengthBuffer).position(0);
            // The header length is stored at offset 16; the data starts after the header.
            if (this.channel.read(lengthBuffer, 16L) == 4) {
                ((Buffer) lengthBuffer).flip();
                final int headerLength = lengthBuffer.getInt();
                // Rejects a negative length, or a header that would run past the end of the file.
                if (headerLength < 0 || (long) headerLength + 8 + 20 > this.channel.size()) {
                    return false;
                }
                // Example: headerLength 40 gives headerEnd 68, which is where the data starts.
                final int headerEnd = headerLength + 8 + 20;
                final ByteBuffer headerBuffer = ByteBuffer.allocate(headerEnd);
                headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
                if (this.channel.read(headerBuffer, 0L) == headerEnd) {
                    ((Buffer) headerBuffer).position(4);
                    // The int at offset 4 plus 8 is the full file length, so subtracting headerEnd
                    // leaves the data length: 10060 + 8 - 68 = 10000.
                    this.dataEnd = headerBuffer.getInt() + 8 - headerEnd;
                    this.dataStart = headerEnd;
                    ((Buffer) headerBuffer).position(20);
                    this.headerBytes = new byte[headerLength];
                    // Copies through a duplicate so that headerBuffer stays at offset 20 for the
                    // parser.
                    headerBuffer.duplicate().get(this.headerBytes, 0, headerLength);
                    this.parser.parse(headerBuffer, headerLength);
                    final int frameLength = this.parser.getFrameLength();
                    // Success needs both a positive frame length and a positive interval;
                    // windowSize is already updated when only the interval is missing.
                    if (frameLength > 0) {
                        this.windowSize = frameLength * 2;
                        final int intervalMs = this.parser.getIntervalMs();
                        if (intervalMs > 0) {
                            this.bufferMs = intervalMs;
                            b = true;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return b;
    }

    @Override
    public final byte[] getHeader() {
        return this.headerBytes;
    }

    @Override
    public final void close() {
        // Only the channel and the parser are released; the mapped windows are left to the garbage
        // collector.
        IoUtils.closeQuietly(this.channel);
        this.parser.dispose();
    }

    @Override
    public final byte[] readBlock(int ms) throws HapticFormatException {
        byte[] array = null;
        if (this.current == null) {
            array = null;
        } else {
            final int offset = this.byteOffset(ms);
            // No block may start within the last windowSize bytes of the data.
            if (offset >= this.dataEnd - this.windowSize) {
                array = null;
            } else {
                try {
                    final byte[] block = new byte[this.windowSize];
                    // Switches to the next window when the current one cannot supply a full block.
                    if (this.current.buffer.remaining() < this.windowSize) {
                        this.advanceWindow();
                    }
                    final int position = this.current.buffer.position() + this.current.start;
                    // Moves the read position to the requested offset inside the window, clamped
                    // to the buffer: with start 1000, position 24 and offset 1100, the new
                    // position is 1100 - 1024 + 24 = 100.
                    if (position < offset || position > offset) {
                        int newPosition = offset - position + this.current.buffer.position();
                        if (newPosition < 0) {
                            newPosition = 0;
                        } else if (this.current.buffer.limit() < newPosition) {
                            newPosition = this.current.buffer.limit() - 1;
                        }
                        ((Buffer) this.current.buffer).position(newPosition);
                    }
                    // Near the end of a window fewer bytes are copied, and the rest of the block
                    // stays zero.
                    int remaining;
                    if ((remaining = this.current.buffer.remaining()) >= this.windowSize) {
                        remaining = this.windowSize;
                    }
                    this.current.buffer.get(block, 0, remaining);
                    array = block;
                    // Step back half a frame so the next read overlaps this one.
                    ((Buffer) this.current.buffer).position(this.current.buffer.position() - this.windowSize / 2);
                } catch (Exception ex) {
                    // Any failure, including a failed window switch, is printed and returns null.
                    ex.printStackTrace();
                    array = null;
                }
            }
        }
        return array;
    }

    /**
     * Maps the window that begins at data offset start. The access time is recorded in timer
     * first, even when nothing is mapped, and null is returned for a start at or past dataEnd.
     */
    private MappedWindow mapWindow(int start) throws HapticFormatException, IOException {
        MappedWindow mappedWindow;
        this.timer.lastAccessTime = SystemClock.elapsedRealtime();
        if (start >= this.dataEnd) {
            mappedWindow = null;
        } else {
            final int position = this.dataStart + start;
            int padding;
            // Pad the window so its length is a multiple of half a frame.
            for (padding = 0; (padding + 1024) % (this.windowSize / 2) != 0; padding += 16) {
            }
            // Example: windowSize 512 gives padding 0 and length 1024; next windows are then 768
            // bytes apart, so neighbours overlap by 256 bytes.
            int length;
            // A window that would pass dataEnd is cut off there instead.
            if (start + 1024 + padding <= this.dataEnd) {
                length = padding + 1024;
            } else {
                length = this.dataEnd - start;
            }
            // Refuses to map bytes that setAvailableBytes has not yet reported.
            if (position + length > this.available) {
                throw new HapticFormatException("Not enough bytes available yet.");
            }
            final MappedByteBuffer map = this.channel.map(FileChannel.MapMode.READ_ONLY, position, length);
            if (map == null) {
                mappedWindow = null;
            } else {
                // Blocks are read from this window in big-endian order.
                map.order(ByteOrder.BIG_ENDIAN);
                mappedWindow = new MappedWindow();
                mappedWindow.buffer = map;
                mappedWindow.start = start;
            }
        }
        return mappedWindow;
    }

    /**
     * start is the data-relative offset of buffer index 0.
     */
    private static final class MappedWindow {
        public MappedByteBuffer buffer;
        public int start;
    }
}
