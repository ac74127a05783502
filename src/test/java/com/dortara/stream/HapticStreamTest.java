/*
 * Checks two readers of a mono haptic track: MappedHapticStream and PcmHapticStream, each reading
 * a file that track writes into a temporary folder. Both turn a time in milliseconds into a byte
 * offset using the sample rate and sample size. Both refuse to seek where they would need bytes
 * past the count given to setAvailableBytes. The tests place reads across the readers' window
 * boundaries. Expected blocks are slices of the same array from data, so a block read from the
 * wrong offset fails the comparison.
 */
package com.dortara.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortara.haptics.util.IoUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HapticStreamTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static byte[] data(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The i / 256 term breaks the 256-byte period that i * 7 alone would have, so a slice
            // taken one window off doesn't match by chance.
            data[i] = (byte) (i * 7 + i / 256);
        }
        return data;
    }

    /** A haptic track: RIFF-like, header length at 16, header at 20, a "data" chunk after it; mono. */
    String track(int sampleRate, int bits, byte[] data) throws Exception {
        // The header length 13 sits at offset 16 and the 13-byte header at 20: a version byte and
        // three zeros, the sample rate, the bits, then the channel, map and flag bytes; 28 counts
        // the fixed fields outside the header, so a 3000-byte body gives a 3041-byte file.
        int headerLength = 13;
        ByteBuffer file = ByteBuffer.allocate(headerLength + 28 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        file.put("RIFF".getBytes()).putInt(file.capacity() - 8).put("HAPTFMT ".getBytes()).putInt(headerLength);
        file.put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 0).putInt(sampleRate).putShort((short) bits);
        file.put((byte) 1).put((byte) 0).put((byte) 0);   // one channel, its map, flags
        file.put("data".getBytes()).putInt(data.length).put(data);
        File out = folder.newFile();
        FileOutputStream stream = new FileOutputStream(out);
        stream.write(file.array());
        stream.close();
        return out.getPath();
    }

    @Test
    public void mappedStreamSeeksByMillisecondsAndReadsOverlappingBlocksAndTheHeader() throws Exception {
        byte[] data = data(3000);
        String path = track(200, 8, data);   // 200 samples/s: 16-sample frames of 80 ms
        MappedHapticStream stream = new MappedHapticStream(path, new IoUtils(), 3);
        stream.setAvailableBytes(3041);

        // At 200 one-byte samples per second, 1000 ms is byte 200; each block is 32 bytes (two
        // 16-sample frames), so reads 80 ms apart overlap by 16 bytes: 1000 gives 200..232 and
        // 1080 gives 216..248.
        assertTrue(stream.seek(1000));
        assertArrayEquals(Arrays.copyOfRange(data, 200, 232), stream.readBlock(1000));
        assertArrayEquals(Arrays.copyOfRange(data, 216, 248), stream.readBlock(1080));
        assertEquals(80, stream.getBlockSize());
        // The index is 1000 / 80 rounded down, 12, and the phase is the remaining 40 ms in
        // samples: 40 * 200 / 1000 = 8.
        assertEquals(12, stream.getBlockIndex(1000));
        assertEquals(8, stream.getBlockPhase(1000));
        assertEquals(13, stream.getHeader().length);
        assertEquals(200, ByteBuffer.wrap(stream.getHeader(), 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());

        assertTrue(stream.seek(0));
        for (int ms = 0; ms < 14600; ms += 80) {   // across the 1024-byte windows
            // ms / 5 is the byte offset at 200 one-byte samples per second.
            assertArrayEquals("at " + ms, Arrays.copyOfRange(data, ms / 5, ms / 5 + 32), stream.readBlock(ms));
        }
        assertNull(stream.readBlock(14840));   // the last frame has no frame after it
        // 15000 ms is byte 3000, the end of the data, so there is nothing to seek to.
        assertFalse(stream.seek(15000));
        stream.close();
    }

    @Test
    public void mappedStreamsKeepTheirOwnFrameSizes() throws Exception {
        MappedHapticStream stream = new MappedHapticStream(track(200, 8, data(3000)), new IoUtils(), 3);
        stream.setAvailableBytes(3041);
        assertTrue(stream.seek(0));
        // 400 samples per second of 16 bits give 32-byte frames; reading the first stream
        // afterwards shows it kept its own 16-byte frames and 80 ms block size.
        MappedHapticStream other = new MappedHapticStream(track(400, 16, data(3000)), new IoUtils(), 3);
        other.setAvailableBytes(3041);
        assertTrue(other.seek(0));   // 32-byte frames of 40 ms
        assertEquals(32, stream.readBlock(0).length);
        assertEquals(80, stream.getBlockSize());
        assertEquals(64, other.readBlock(0).length);
    }

    @Test
    public void mappedStreamRefusesBytesNotYetAvailableAndMissingOrBrokenFiles() throws Exception {
        MappedHapticStream partial = new MappedHapticStream(track(200, 8, data(3000)), new IoUtils(), 2);
        partial.setAvailableBytes(2100);   // the window and the next one must be there
        assertTrue(partial.seek(0));
        assertFalse(partial.seek(6000));   // the window after byte 1200 reaches past 2100
        // getBlockIndex still answers for a time the stream can't seek to: 6000 / 80 = 75.
        assertEquals(75, partial.getBlockIndex(6000));

        // Seeking in a file that doesn't exist returns false.
        assertFalse(new MappedHapticStream(folder.getRoot() + "/none", null, 3).seek(0));
        File broken = new File(track(200, 8, data(10)));
        // The temporary file is made writable before the header length at offset 16 is overwritten
        // with 0x7fff.
        assertTrue(broken.setWritable(true));
        java.io.RandomAccessFile file = new java.io.RandomAccessFile(broken, "rw");
        file.seek(16);
        file.write(new byte[] {(byte) 0xff, 0x7f, 0, 0});   // header longer than the file
        file.close();
        MappedHapticStream stream = new MappedHapticStream(broken.getPath(), new IoUtils(), 3);
        stream.setAvailableBytes(100);
        assertFalse(stream.seek(0));
    }

    @Test
    public void pcmStreamReadsFortyMillisecondBlocksAcrossWindowsToTheEnd() throws Exception {
        byte[] data = data(12800);
        PcmHapticStream stream = new PcmHapticStream(track(8000, 8, data), new IoUtils());   // 320 bytes a block
        stream.setAvailableBytes(12841);

        // seek(100) lands at byte 800 (100 ms at 8 bytes per ms); blocks follow back to back, 320
        // bytes each, without the overlap of the mapped stream.
        assertTrue(stream.seek(100));
        assertArrayEquals(Arrays.copyOfRange(data, 800, 1120), stream.readBlock(100));
        assertArrayEquals(Arrays.copyOfRange(data, 1120, 1440), stream.readBlock(140));
        assertEquals(40, stream.getBlockSize());
        // This stream's header is empty, where the mapped stream returns its 13 bytes.
        assertEquals(0, stream.getHeader().length);

        assertTrue(stream.seek(0));
        byte[] all = new byte[12800];
        int blocks = 0;
        // The bound of 50 stops the loop if null never comes; 12800 / 320 gives exactly 40 blocks.
        for (byte[] block; (block = stream.readBlock(blocks * 40)) != null && blocks < 50; blocks++) {
            System.arraycopy(block, 0, all, blocks * 320, 320);
        }
        assertEquals(40, blocks);
        assertArrayEquals(data, all);
        stream.close();
    }

    @Test
    public void pcmStreamReadsABlockAgainOnceTheWindowAfterItIsDownloaded() throws Exception {
        byte[] data = data(16384);
        PcmHapticStream stream = new PcmHapticStream(track(8000, 8, data), new IoUtils());
        stream.setAvailableBytes(12400);   // the window from 12288 is not there yet
        assertTrue(stream.seek(0));
        // 52 blocks of 320 bytes hold the 16384 data bytes with room to spare; only the first
        // 16384 are compared.
        byte[] all = new byte[52 * 320];
        int blocks = 0;
        for (byte[] block; (block = stream.readBlock(blocks * 40)) != null && blocks < 52; blocks++) {
            System.arraycopy(block, 0, all, blocks * 320, 320);
        }
        assertEquals(25, blocks);   // the block from byte 8000 ends in the window before it
        // After more bytes become available, the loop resumes at the same time offset, so the
        // refused block is read again and the assembled data comes out complete.
        stream.setAvailableBytes(16425);
        for (byte[] block; (block = stream.readBlock(blocks * 40)) != null && blocks < 52; blocks++) {
            System.arraycopy(block, 0, all, blocks * 320, 320);
        }
        assertArrayEquals(data, Arrays.copyOf(all, 16384));
    }

    @Test
    public void pcmStreamNeedsAvailableBytesAndHandlesHighSampleRates() throws Exception {
        byte[] data = data(13000);
        String path = track(44100, 8, data);
        assertFalse(new PcmHapticStream(path, new IoUtils()).seek(0));   // nothing downloaded yet

        PcmHapticStream stream = new PcmHapticStream(path, new IoUtils());
        stream.setAvailableBytes(13041);
        // At 44100 samples per second, 10 ms is 441 one-byte samples, so the block starts at
        // data[441].
        assertTrue(stream.seek(10));   // 441 samples in
        assertEquals(data[441], stream.readBlock(10)[0]);
        PcmHapticStream partial = new PcmHapticStream(path, new IoUtils());
        partial.setAvailableBytes(3000);
        assertFalse(partial.seek(0));   // the header waits for 12 KB
        assertFalse(new PcmHapticStream(folder.getRoot() + "/none", new IoUtils()).seek(0));
    }
}
