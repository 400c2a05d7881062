/*
 * Writes a file sequentially through a 64 KiB buffer that is written out when full and on close.
 * writeIndex counts every byte accepted, including those still in the buffer. Bytes reach the file
 * only through flush, so close must be called or the buffered tail is lost.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered sequential writer of a file; creates or truncates it.
 */
public class OutStreamDisk implements OutStream {

	private final OutputStream out;
	private final byte[] buf = new byte[1 << 16];
	private int bufLen;
	private long writeIndex;

	public OutStreamDisk(File file) {
		try {
			out = new FileOutputStream(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void flush() {
		try {
			out.write(buf, 0, bufLen);
			bufLen = 0;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeByte(byte b) {
		if (bufLen == buf.length) flush();
		buf[bufLen++] = b;
		writeIndex++;
	}

	@Override
	public void writeBytes(byte[] b, int len) {
		int done = 0;
		while (done < len) {
			if (bufLen == buf.length) flush();
			// Copies as much as fits; a block larger than the buffer is split over several
			// flushes.
			int n = Math.min(len - done, buf.length - bufLen);
			System.arraycopy(b, done, buf, bufLen, n);
			bufLen += n;
			done += n;
		}
		writeIndex += len;
	}

	@Override
	public long getWriteIndex() {
		return writeIndex;
	}

	@Override
	public void close() {
		flush();
		try {
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
