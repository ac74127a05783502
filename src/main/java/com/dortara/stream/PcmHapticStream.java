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
    private static int bufferMs = 40;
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

    public PcmHapticStream(String str, IoUtils ioUtils) {
        this.path = null;
        this.source = null;
        this.path = str;
        this.source = ioUtils;
    }

    private static boolean isBeforeWindow(MappedWindow mappedWindow, int n) {
        return n < mappedWindow.start || isAfterWindow(mappedWindow, n);
    }

    private static boolean isAfterWindow(MappedWindow mappedWindow, int n) {
        return n >= mappedWindow.buffer.capacity() + mappedWindow.start;
    }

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

    @Override
    public final int getBlockIndex(long n) {
        return 0;
    }

    @Override
    public final long getBlockPhase(long n) {
        return 0L;
    }

    @Override
    public final boolean seek(int n) {
        boolean b = false;
        if (!this.openFile()) {
            return false;
        }
        final int n2 = (int) ((long) n * this.header.sampleRate / 1000);
        final int n3 = this.header.bitsPerSample * this.header.channelCount;
        final float n4 = n3 / 8;
        n = (int) n4;
        int n6;
        // Round the frame size up to whole bytes.
        if (n3 / 8.0f > n4) {
            n6 = n + 1;
        } else {
            n6 = n;
        }
        n = n6 * n2;
        if (this.current == null || isBeforeWindow(this.current, n)) {
            try {
                if (this.next == null || (isBeforeWindow(this.next, n) || isAfterWindow(this.next, this.blockSize + n))) {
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
        this.openFile();
    }

    private boolean openFile() {
        final boolean b = true;
        boolean openHeader = false;
        RandomAccessFile randomAccessFile = null;
        try {
            if (this.header != null) {
                openHeader = b;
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
            ex2.printStackTrace();
        }
        return openHeader;
    }

    private boolean readHeader() {
        boolean b;
        try {
            final ByteBuffer allocate = ByteBuffer.allocate(4);
            allocate.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) allocate).position(0);
            byte read2;
            // The header length is stored at offset 16.
            if (this.channel.read(allocate, 16L) == 4) {
                ((Buffer) allocate).flip();
                final int headerLength = allocate.getInt();
                if (headerLength < 0 || (long) headerLength + 8 + 20 > this.channel.size()) {
                    return false;
                }
                final int n = headerLength + 8 + 20;
                final ByteBuffer allocate2 = ByteBuffer.allocate(n);
                allocate2.order(ByteOrder.LITTLE_ENDIAN);
                if (this.channel.read(allocate2, 0L) == n) {
                    ((Buffer) allocate2).flip();
                    final HapticHeader.HapticHeaderFields hapticHeaderFields = new HapticHeader.HapticHeaderFields();
                    hapticHeaderFields.filePath = this.file.getAbsolutePath();
                    ((Buffer) allocate2).position(4);
                    hapticHeaderFields.fileSize = allocate2.getInt() + 8;
                    ((Buffer) allocate2).position(20);
                    hapticHeaderFields.majorVersion = allocate2.get();
                    hapticHeaderFields.minorVersion = allocate2.get();
                    hapticHeaderFields.encoding = allocate2.get();
                    ((Buffer) allocate2).position(24);
                    hapticHeaderFields.sampleRate = allocate2.getInt();
                    hapticHeaderFields.bitsPerSample = (allocate2.get() | allocate2.get() << 8);
                    final int h = allocate2.get();
                    hapticHeaderFields.channelCount = h;
                    final int[] i = new int[h];
                    for (byte read = 0; read < h; read = (byte)(read + 1)) {
                        i[read] = allocate2.get();
                    }
                    hapticHeaderFields.channelMap = i;
                    hapticHeaderFields.formatFlags = allocate2.get();
                    ((Buffer) allocate2).position(allocate2.position() + 4);
                    hapticHeaderFields.dataSize = allocate2.getInt();
                    hapticHeaderFields.dataOffset = allocate2.position();
                    this.header = new HapticHeader(hapticHeaderFields);
                    this.blockSize = PcmHapticStream.bufferMs * this.header.sampleRate / 1000 * this.header.bitsPerSample * this.header.channelCount / 8;
                    read2 = 1;
                } else {
                    read2 = 0;
                }
            } else {
                read2 = 0;
            }
            b = (read2 != 0);
        } catch (IOException ex) {
            ex.printStackTrace();
            b = false;
        }
        return b;
    }

    @Override
    public final byte[] getHeader() {
        return new byte[0];
    }

    @Override
    public final void close() {
        IoUtils.closeQuietly(this.channel);
    }

    @Override
    public final byte[] readBlock(int n) throws HapticFormatException {
        byte[] array;
        if (this.current == null) {
            array = null;
        } else if (this.current.start + this.current.buffer.position() >= this.header.dataSize) {
            array = null;
        } else {
            byte[] array2 = null;
            try {
                array2 = new byte[this.blockSize];
                if (this.blockSize >= this.current.buffer.remaining()) {
                    // Take the rest of this window and fill up from the next one.
                    final int remaining = this.current.buffer.remaining();
                    int n2 = this.blockSize - remaining;
                    this.current.buffer.get(array2, 0, remaining);
                    if (n2 > 0 && this.next != null) {
                        if (this.next.buffer.remaining() < n2) {
                            n2 = this.next.buffer.remaining();
                        }
                        this.next.buffer.get(array2, remaining, n2);
                    }
                    try {
                        this.advanceWindow();
                    } catch (HapticFormatException ex) {
                        // The window after them is not there yet: put the bytes back for the next try.
                        ((Buffer) this.current.buffer).position(this.current.buffer.position() - remaining);
                        ((Buffer) this.next.buffer).position(this.next.buffer.position() - n2);
                        throw ex;
                    }
                } else {
                    this.current.buffer.get(array2, 0, this.blockSize);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                array2 = null;
            }
            array = array2;
        }
        return array;
    }

    private MappedWindow mapWindow(int n) throws IOException, HapticFormatException {
        timer.lastAccessTime = SystemClock.elapsedRealtime();

        MappedWindow window = null;
        if (n < header.dataSize) {
            final long n2 = header.dataOffset + n;
            int n3;
            if (n + 4096 <= header.dataSize) {
                n3 = 4096;
            } else {
                n3 = header.dataSize - n;
            }

            if (n2 + n3 > available) {
                throw new HapticFormatException("Not enough bytes available yet.");
            }

            final MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, n2, n3);
            if (buffer != null) {
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                window = new MappedWindow();
                window.buffer = buffer;
                window.start = n;
            }
        }

        return window;
    }

    private static final class MappedWindow {

        public MappedByteBuffer buffer;

        public int start;
    }
}
