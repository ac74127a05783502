package com.torrira.dashboardcast.utils;

import java.io.IOException;
import java.io.Reader;

/**
 * Buffered reader with mark/reset that treats CR, LF and CR LF as one line terminator. readAll
 * joins all remaining lines, without terminators, into one StringBuilder.
 */
public final class XmlTextReader extends Reader {

	protected static int defaultBufferSize = 8 * 1024;

	protected static int defaultMaxLineLength = 80;

	protected Reader source;

	protected char[] buffer;

	protected int pos;

	protected int limit;

	/**
	 * Collects the text of every line readLine reads. lineState holds this same builder.
	 */
	protected StringBuilder lineBuilder = new StringBuilder();

	/**
	 * The position of the mark, -1 if no mark has been set, or -2 if the mark
	 * is no longer valid.
	 */
	protected int markPos = -1;

	/**
	 * The readAheadLimit, or 0 if no mark has been set.
	 */
	protected int readAheadLimit = 0;

	/**
	 * Indicates whether a line feed should be skipped on next relevant read.
	 */
	protected boolean skipLineFeed = false;

	/**
	 * Copy of skipLineFeed taken at mark() and restored by reset().
	 */
	protected boolean markSkipLineFeed = false;

	/**
	 * Set when the source returns -1, or on close. readAll loops until it is set.
	 */
	protected boolean endOfInput = false;

	/**
	 * One instance, reused by every readLine call. Its length is never reduced.
	 */
	protected LineState lineState = new LineState();

	/**
	 * Result of readLine. start is the buffer index where the last terminated line began, and
	 * length sums the lengths of all terminated lines so far.
	 */
	final class LineState {
		protected int start;
		protected int length;
		protected StringBuilder builder;
		protected boolean valid = true;

		/**
		 * Marks this state object as no longer describing a valid line.
		 */
		public void invalidate() {
			this.valid = false;
		}

		public void setStart(int newStart) {
			this.start = newStart;
		}

		public int getLength() {
			return this.length;
		}

		public void addLength(int toAdd) {
			this.length += toAdd;
		}

		public StringBuilder getBuilder() {
			return this.builder;
		}

		public void setBuilder(StringBuilder newBuilder) {
			this.builder = newBuilder;
		}

		public void clearBuilder() {
			this.builder.setLength(0);
		}
	}

	/**
	 * Constructs a new {@code XmlTextReader} using the default buffer size.
	 * 
	 * @param input
	 *            - the {@code Reader} to filter reads on.
	 * @throws NullPointerException
	 *             - if {@code input} is {@code null}.
	 */
	public XmlTextReader(Reader input) {
		this(input, defaultBufferSize);
	}

	/**
	 * Constructs a new {@code XmlTextReader} on the Reader {@code input}. The
	 * internal buffer gets the specified size.
	 * 
	 * @param input
	 *            - the Reader to read from.
	 * @param size
	 *            - the size of the internal buffer.
	 */
	private XmlTextReader(Reader input, int size) {
		super(input);
		// The size must be positive. The public constructor always passes 8192.
		if (size > 0) {
			source = input;
			buffer = new char[size];
			limit = 0;
			pos = 0;
		} else {
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		// The reader and LineState share one builder, so clearing it through either clears both.
		lineState.setBuilder(lineBuilder);
	}

	private void ensureOpen() throws IOException {
		// close() nulls source, so a null source means the reader is closed.
		if (source == null) {
			throw new IOException("Stream closed");
		}
	}

	/**
	 * Answers a <code>boolean</code> indicating whether or not this Reader is
	 * ready to be read without blocking. If the result is <code>true</code>,
	 * the next <code>read()</code> will not block. If the result is
	 * <code>false</code> this Reader may or may not block when
	 * <code>read()</code> is sent.
	 * 
	 * @return a <code>boolean</code> indicating whether or not this Reader will
	 *         not block when <code>read</code> is sent.
	 * @throws IOException
	 *             if this Reader is closed or some other I/O error occurs.
	 */
	@Override
	public boolean ready() throws IOException {
		synchronized (lock) {
			ensureOpen();
			if (skipLineFeed) { // there may be a \n waiting to be skipped
				if (pos >= limit) {
					// Fill only when the source reports it will not block, so ready() itself never
					// waits.
					if (source.ready()) {
						fill();
					}
				}
				if (pos < limit) {
					if (buffer[pos] == '\n') {
						pos++;
					}
					// The flag is cleared only once a character is available to compare.
					skipLineFeed = false;
				}
			}
			return ((limit - pos) > 0) || source.ready();
		}
	}

	/**
	 * The slow path for {@code read()}
	 */
	private void fill() throws IOException {
		int result;
		int readAheadLength = 0;
		if (markPos < 0) {
			// no mark, can overwrite current buffer
			readAheadLength = 0;
		} else {
			readAheadLength = pos - markPos;
			// Consuming readAheadLimit or more characters since mark() invalidates the mark (-2),
			// and reset() then reports "Mark invalid".
			if (readAheadLength >= readAheadLimit) {
				markPos = -2;
				readAheadLimit = 0;
				readAheadLength = 0;
			} else {
				// need to keep the current readAheadLength bytes, either
				// preserve them by moving them in the current buffer, or
				// by allocating a new buffer
				if (readAheadLimit <= buffer.length) {
					// Slide the marked span to the front. For example, markPos 8000 and pos 8100
					// move 100 characters to index 0, and the read fills from index 100.
					System.arraycopy(buffer, markPos, buffer, 0, readAheadLength);
					markPos = 0;
				} else {
					// Grow to readAheadLimit so the whole marked span still fits.
					char[] tmp = new char[readAheadLimit];
					System.arraycopy(buffer, markPos, tmp, 0, readAheadLength);
					buffer = tmp;
					markPos = 0;
				}
				pos = readAheadLength;
				limit = readAheadLength;
			}
		}
		do {
			// A source returning 0 is retried. Only a positive count or -1 leaves the loop.
			if ((result = source.read(buffer, readAheadLength, buffer.length - readAheadLength)) == 0) {
				continue;
			}

			// On -1, pos and limit stay unchanged, so callers still see pos >= limit and treat it
			// as end of input.
			if (result > 0) {
				pos = readAheadLength;
				limit = result + readAheadLength;
			}
			break;
		} while (true);

		if (result == -1) {
			endOfInput = true;
		}
	}

	/**
	 * Reads a single character from the contents of the reader. Returns -1, if
	 * the end of the reader has been reached.
	 */
	@Override
	public int read() throws IOException {
		synchronized (lock) {
			ensureOpen();
			while (true) {
				if (pos >= limit) {
					fill();
					if (pos >= limit) {
						return -1;
					}
				}
				// A \n directly after a \r that ended the previous line is dropped, so CR LF
				// counts as one terminator.
				if (skipLineFeed) {
					skipLineFeed = false;
					if (buffer[pos] == '\n') {
						pos++;
						continue;
					}
				}
				return buffer[pos++];
			}
		}
	}

	/**
	 * Helper for read operation
	 */
	private int readInternal(char[] destination, int offset, int count) throws IOException {
		int outstanding, copied = 0;

		if (pos >= limit) {
			// A large read with no mark goes straight into destination, bypassing the buffer,
			// unless a pending \n must be checked first.
			if ((count >= buffer.length) && (markPos < 0)) {
				if (!skipLineFeed) {
					// do not fill if the caller is interested in a big block
					// and if we have no mark set (= no need to keep buffered data)
					copied = source.read(destination, offset, count);
					if (copied == -1) {
						endOfInput = true;
					}
					return copied;
				}
			}
			fill();
		}
		if (pos >= limit) {
			return -1;
		}
		if (skipLineFeed) {
			skipLineFeed = false;
			if (buffer[pos] == '\n') {
				pos++;
				// Dropping the \n may empty the buffer, so refill before copying.
				if (pos >= limit) {
					fill();
				}
				if (pos >= limit) {
					return -1;
				}
			}
		}

		// Read as many bytes as possible, up to the requested number
		outstanding = Math.min(count, limit - pos);
		System.arraycopy(buffer, pos, destination, offset, outstanding);
		pos += outstanding;
		return outstanding;
	}

	/**
	 * Reads up to {@code count} characters from the contents of this reader
	 * and stores them in the buffer {@code buf} starting at {@code offset}.
	 * Returns the number of characters that were read.
	 */
	@Override
	public int read(char[] buf, int offset, int count) throws IOException {
		synchronized (lock) {
			ensureOpen();
			// (offset + count) < 0 catches int overflow, for example offset 10 with count
			// Integer.MAX_VALUE.
			if (offset < 0 || offset > buf.length || count < 0 || (offset + count) > buf.length
					|| (offset + count) < 0) {
				throw new IndexOutOfBoundsException();
			}

			if (count == 0) {
				return 0;
			}
			// The first chunk may block. The loop below continues only while source.ready()
			// reports more input.
			int read = readInternal(buf, offset, count);
			if (read <= 0) {
				return read;
			}

			// keep reading while more input is available without blocking
			int inBuffer;
			while ((read < count) && source.ready()) {
				inBuffer = readInternal(buf, (offset + read), (count - read));
				if (inBuffer <= 0) {
					break;
				}
				read += inBuffer;
			}
			return read;
		}
	}

	/**
	 * Appends the next line, without its terminator, to lineBuilder. A line split across refills
	 * is appended piece by piece. If no terminated line was ever seen by end of input, the state
	 * is invalidated.
	 */
	private LineState readLine() throws IOException {
		synchronized (lock) {
			ensureOpen();
			boolean foundEOL = false;
			int c, oldPos;
			oldPos = -1;
			char eolChar = '\0';
			// Starts true when the previous line ended in \r, so a leading \n is skipped.
			boolean eol = skipLineFeed;

			// search for the next line
			while (true) {
				if (pos >= limit) {
					fill();
				}

				// end of input reached
				if (pos >= limit) {
					break;
				}

				if (eol && (buffer[pos] == '\n')) {
					pos++;
				}
				skipLineFeed = false;

				for (c = pos; c < limit; c++) {
					char currentChar = buffer[c];
					if ((currentChar == '\n') || (currentChar == '\r')) {
						foundEOL = true;
						eolChar = currentChar;
						break;
					}
				}

				oldPos = pos;
				pos = c;

				if (foundEOL) {
					this.lineState.setStart(oldPos);
					int length = c - oldPos;
					this.lineState.addLength(length);
					this.lineBuilder.append(buffer, oldPos, length);
					pos++;
					// The matching \n may arrive with the next read. skipLineFeed drops it then.
					if (eolChar == '\r') {
						skipLineFeed = true;
					}
					return this.lineState;
				}

				this.lineBuilder.append(buffer, oldPos, c - oldPos);
				// A leading \n is skipped only at the start of a line, not after a refill in
				// mid-line.
				eol = false;
			}

			if (this.lineState.getLength() > 0) {
				return this.lineState;
			}

			this.lineState.invalidate();
			return this.lineState;
		}
	}

	/**
	 * Clears the shared builder, then reads lines until end of input. It returns that builder
	 * itself. For example, "a\r\nb" yields "ab".
	 */
	public StringBuilder readAll() throws IOException {
		this.lineState.clearBuilder();
		while (!endOfInput) {
			readLine();
		}

		return this.lineState.getBuilder();
	}

	/**
	 * Skips {@code count} number of characters in this reader. Subsequent
	 * {@code read()}'s will not return these characters unless {@code reset()}
	 * is used. This method will not throw an {@link IOException}, even if the
	 * number of characters skipped is smaller than the number requested due to
	 * reaching EOF.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code count < 0}.
	 */
	@Override
	public long skip(long count) throws IOException {
		if (count < 0) {
			throw new IllegalArgumentException("skip value is negative");
		}

		synchronized (lock) {
			ensureOpen();
			long skipped = 0;

			while (count > 0) {
				if (pos >= limit) {
					fill();
					if (pos >= limit) {
						break;
					}
				}
				if (skipLineFeed) {
					skipLineFeed = false;
					if (buffer[pos] == '\n') {
						pos++;
						continue;
					}
				}
				// If the buffered rest covers the count, advance within it. Otherwise consume the
				// whole buffer and refill.
				long entries = limit - pos;
				if (count <= entries) {
					pos += (int) count;
					skipped += count;
					break;
				}
				count -= entries;
				skipped += entries;
				pos = limit;
			}
			return skipped;
		}
	}

	/**
	 * Indicates whether this reader supports {@code mark()/reset()}. This
	 * method always returns {@code true}.
	 * 
	 * @see #mark
	 * @see #reset
	 */
	@Override
	public boolean markSupported() {
		return true;
	}

	/**
	 * Marks the current position in this reader. A subsequent call to {@code
	 * reset()} will reposition this reader at the position by setting the
	 * position back to where it was when this method is called.
	 * <p>
	 * Calling this method limits the time frame during which the mark is valid.
	 * The mark is not valid once a total of {@code readLimit} characters have
	 * been read or skipped after this method is called.
	 * <p>
	 * Note: The value of {@code readLimit} is used to ensure that the reader
	 * maintains the requested number of characters, i.e. to make sure that no
	 * data is lost while a mark is kept.
	 * 
	 * @param readLimit
	 *            number of characters that will be read before the mark is
	 *            invalidated.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code readLimit < 0}.
	 * @throws IOException
	 *             if this reader is closed.
	 * 
	 * @see #markSupported
	 * @see #reset
	 */
	@Override
	public void mark(int readLimit) throws IOException {
		if (readLimit < 0) {
			throw new IllegalArgumentException("Read-ahead limit < 0");
		}
		synchronized (lock) {
			ensureOpen();
			// The mark stays valid until readLimit characters past this position have been
			// consumed. The check happens in fill().
			this.readAheadLimit = readLimit;
			markPos = pos;
			markSkipLineFeed = skipLineFeed;
		}
	}

	/**
	 * Resets this reader to the last marked location.
	 * <p>
	 * Invoking {@code reset()} may throw an IOException if:
	 * <ul>
	 * <li>the reader has already been closed.</li>
	 * <li>no {@code mark()} has been set.</li>
	 * <li>more characters than requested have already been read since setting
	 * the mark so that the mark is not valid anymore.</li>
	 * </ul>
	 * </p>
	 * 
	 * @throws IOException
	 *             If the stream is closed.
	 * @see #mark
	 * @see #markSupported
	 */
	@Override
	public void reset() throws IOException {
		synchronized (lock) {
			ensureOpen();
			if (markPos < 0) {
				throw new IOException((markPos == -2) ? "Mark invalid" : "Stream not marked");
			} else {
				pos = markPos;
				skipLineFeed = markSkipLineFeed;
				endOfInput = false;
				this.lineBuilder.setLength(pos);
			}
		}
	}

	/**
	 * Closes this reader. Once a reader is closed, it cannot be read or tested
	 * for readiness. This implementation closes the Reader passed to the
	 * constructor.
	 * 
	 * @throws IOException
	 *             if an error occurs attempting to close this reader.
	 */
	@Override
	public void close() throws IOException {
		synchronized (lock) {
			if (source != null) {
				source.close();
				// Nulls source and buffer so every later call fails in ensureOpen. A second close
				// does nothing.
				source = null;
				buffer = null;
				endOfInput = true;
			}
		}
	}

}
