/*
 * A RandomAccess over a file with one 64 KiB read buffer, placed by bufStart and bufLen and loaded
 * from the read index on demand. Writes bypass the buffer: they seek to writeIndex and go straight
 * to the file. Each write empties the buffer so that later reads see the new bytes, and length
 * tracks the file end so that reads past it throw. readOnly opens the file in mode "r".
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccess over a file, read through a buffer; writes go straight to the file, which is
 * opened without truncating it.
 */
public class RandomAccessDisk implements RandomAccess {

	private final RandomAccessFile raf;
	private final byte[] buf = new byte[1 << 16];
	/**
	 * Holds the big-endian bytes of one writeByte, writeInt or writeLong, so each goes to the file
	 * in a single write call.
	 */
	private final byte[] scratch = new byte[8];
	private long bufStart;
	private int bufLen;
	private long length;
	private long readIndex;
	private long writeIndex;

	public RandomAccessDisk(File file, boolean readOnly) {
		try {
			raf = new RandomAccessFile(file, readOnly ? "r" : "rw");
			length = raf.length();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Makes the buffer hold the byte at the read index.
	 */
	private void fill() {
		// The byte at readIndex is already buffered.
		if (readIndex >= bufStart && readIndex < bufStart + bufLen) return;
		if (readIndex >= length) throw new RuntimeException("Read beyond end " + length);
		try {
			raf.seek(readIndex);
			bufStart = readIndex;
			// Near the end of the file the buffer holds fewer bytes; example: with length 100 and
			// readIndex 40 it loads 60 bytes.
			bufLen = Math.max(0, raf.read(buf, 0, buf.length));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte readByte() {
		fill();
		return buf[(int) (readIndex++ - bufStart)];
	}

	@Override
	public int readBytes(byte[] b) {
		int done = 0;
		while (done < b.length) {
			fill();
			int off = (int) (readIndex - bufStart);
			int n = Math.min(b.length - done, bufLen - off);
			System.arraycopy(buf, off, b, done, n);
			readIndex += n;
			done += n;
		}
		return done;
	}

	@Override
	public void skip(long n) {
		// Only moves the index; a position past the end is caught by the next fill.
		readIndex += n;
	}

	@Override
	public long getReadIndex() {
		return readIndex;
	}

	@Override
	public boolean isEof() {
		return readIndex >= length;
	}

	private void write(byte[] b, int len) {
		try {
			raf.seek(writeIndex);
			raf.write(b, 0, len);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		writeIndex += len;
		length = Math.max(length, writeIndex);
		// Emptying the buffer forces the next read to reload from the file, since the write may
		// have changed buffered bytes.
		bufLen = 0;
	}

	@Override
	public void writeByte(byte b) {
		scratch[0] = b;
		write(scratch, 1);
	}

	@Override
	public void writeInt(int i) {
		// Same byte order as OutStream.writeInt, but sent as one file write instead of four.
		for (int k = 0; k < 4; k++) {
			scratch[k] = (byte) (i >>> (24 - 8 * k));
		}
		write(scratch, 4);
	}

	@Override
	public void writeLong(long l) {
		for (int k = 0; k < 8; k++) {
			scratch[k] = (byte) (l >>> (56 - 8 * k));
		}
		write(scratch, 8);
	}

	@Override
	public void writeBytes(byte[] b, int len) {
		write(b, len);
	}

	@Override
	public long getWriteIndex() {
		return writeIndex;
	}

	@Override
	public void setReadIndex(long readIndex) {
		this.readIndex = readIndex;
	}

	@Override
	public void setWriteIndex(long writeIndex) {
		this.writeIndex = writeIndex;
	}

	/**
	 * Truncates the file to nothing.
	 */
	@Override
	public void clear() {
		try {
			raf.setLength(0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		length = 0;
		bufLen = 0;
		readIndex = 0;
		writeIndex = 0;
	}

	@Override
	public void close() {
		try {
			raf.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
