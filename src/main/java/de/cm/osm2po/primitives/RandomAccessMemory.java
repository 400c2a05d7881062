/*
 * Keeps a byte store in memory that grows as it is written, split into 1 MB pages so positions can
 * go beyond the int range of one array. Reads and writes have separate cursors, and size is the
 * highest written position plus one, so reads past it throw. Pages lying between written areas
 * stay unallocated and read as zeros.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Growable in-memory RandomAccess in pages of 1 MB, addressed by long.
 */
public class RandomAccessMemory implements RandomAccess {

	/**
	 * 2^20 = 1,048,576 bytes per page, so position 3,000,000 is page 2 (3,000,000 >> 20) at offset
	 * 902,848 (position & PAGE_MASK).
	 */
	private static final int PAGE_BITS = 20;
	private static final int PAGE_MASK = (1 << PAGE_BITS) - 1;

	private byte[][] pages = new byte[0][];
	private long size;
	private long readIndex;
	private long writeIndex;

	@Override
	public byte readByte() {
		if (readIndex >= size) throw new RuntimeException("Read beyond end " + size);
		byte[] page = pages[(int) (readIndex >> PAGE_BITS)];
		int off = (int) readIndex++ & PAGE_MASK;
		return null == page ? 0 : page[off];
	}

	@Override
	public int readBytes(byte[] buf) {
		if (readIndex + buf.length > size) throw new RuntimeException("Read beyond end " + size);
		int done = 0;
		while (done < buf.length) {
			byte[] page = pages[(int) (readIndex >> PAGE_BITS)];
			int off = (int) readIndex & PAGE_MASK;
			// A read never copies past the end of a page, so one that crosses a boundary is split.
			// At offset 1,048,570 a 10-byte read takes 6 bytes, then 4 from the next page.
			int n = Math.min(buf.length - done, PAGE_MASK + 1 - off);
			if (null == page) {
				Arrays.fill(buf, done, done + n, (byte) 0);
			} else {
				System.arraycopy(page, off, buf, done, n);
			}
			readIndex += n;
			done += n;
		}
		return done;
	}

	@Override
	public void skip(long n) {
		readIndex += n;
	}

	@Override
	public long getReadIndex() {
		return readIndex;
	}

	@Override
	public boolean isEof() {
		return readIndex >= size;
	}

	/**
	 * @return the page that holds the write index, allocated if need be
	 */
	private byte[] writePage() {
		int p = (int) (writeIndex >> PAGE_BITS);
		if (p >= pages.length) {
			// Grows the page table to at least p + 1 slots, or doubles it when that is larger. New
			// slots stay null until they are written.
			pages = Arrays.copyOf(pages, Math.max(p + 1, pages.length * 2));
		}
		if (null == pages[p]) {
			pages[p] = new byte[PAGE_MASK + 1];
		}
		return pages[p];
	}

	@Override
	public void writeByte(byte b) {
		// writePage() is evaluated before writeIndex++, so the page it returns belongs to the old
		// position.
		writePage()[(int) writeIndex++ & PAGE_MASK] = b;
		if (writeIndex > size) size = writeIndex;
	}

	@Override
	public void writeBytes(byte[] buf, int len) {
		int done = 0;
		while (done < len) {
			byte[] page = writePage();
			int off = (int) writeIndex & PAGE_MASK;
			int n = Math.min(len - done, PAGE_MASK + 1 - off);
			System.arraycopy(buf, done, page, off, n);
			writeIndex += n;
			done += n;
		}
		if (writeIndex > size) size = writeIndex;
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
	 * @return the highest byte written plus one
	 */
	public long getSize() {
		return size;
	}

	@Override
	public void clear() {
		pages = new byte[0][];
		size = 0;
		readIndex = 0;
		writeIndex = 0;
	}

	/**
	 * Releases the memory like clear.
	 */
	@Override
	public void close() {
		clear();
	}

}
