/*
 * Reads a file sequentially through a 64 KiB buffer that fill reloads whenever it is used up.
 * readByte, readBytes, skip and isEof all go through fill. readIndex counts bytes handed to the
 * caller, not bytes buffered, and running out of data in the middle of a read throws a
 * RuntimeException, as do I/O errors.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered sequential reader of a file.
 */
public class InStreamDisk implements InStream {

	private final InputStream in;
	private final byte[] buf = new byte[1 << 16];
	private int bufPos;
	private int bufLen;
	private long readIndex;

	public InStreamDisk(File file) {
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Refills the buffer when it is used up.
	 * @return false at the end of the file
	 */
	private boolean fill() {
		if (bufPos < bufLen) return true;
		try {
			int n = 0;
			// Repeats until read delivers bytes or returns -1 at the end of the file.
			while (0 == n) {
				n = in.read(buf);
			}
			bufPos = 0;
			// At the end read gives -1; clamping it to 0 keeps bufPos < bufLen false, so each
			// later call asks the file again.
			bufLen = Math.max(n, 0);
			return n > 0;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte readByte() {
		if (!fill()) throw new RuntimeException("Unexpected end of file");
		readIndex++;
		return buf[bufPos++];
	}

	@Override
	public int readBytes(byte[] b) {
		int done = 0;
		while (done < b.length) {
			if (!fill()) throw new RuntimeException("Unexpected end of file");
			int n = Math.min(b.length - done, bufLen - bufPos);
			System.arraycopy(buf, bufPos, b, done, n);
			bufPos += n;
			done += n;
		}
		readIndex += done;
		return done;
	}

	@Override
	public void skip(long n) {
		long left = n;
		while (left > 0) {
			if (!fill()) throw new RuntimeException("Unexpected end of file");
			int k = (int) Math.min(left, bufLen - bufPos);
			bufPos += k;
			left -= k;
		}
		readIndex += n;
	}

	@Override
	public long getReadIndex() {
		return readIndex;
	}

	@Override
	public boolean isEof() {
		// May refill the buffer from the file but never moves readIndex.
		return !fill();
	}

	@Override
	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
