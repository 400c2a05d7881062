/*
 * Checks the stream primitives: VarNum's variable-length numbers, VarString's length-prefixed
 * UTF-8, byte order, indexes and end of file of the disk streams across a buffer border, patching
 * a file in place, RandomAccessMemory's separate read and write indexes across growth, and VarBean
 * files carrying arrays.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void varNumIsLeb128OverAll64Bits() {
		// Seven value bits per byte: 0..127 take 1 byte, 128 and 300 take 2. Negative values are
		// read as 64-bit unsigned and need ceil(64 / 7) = 10 bytes; Long.MAX_VALUE has 63 bits and
		// needs 9.
		long[] values = {0, 127, 128, 300, -5, Integer.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE, -1};
		int[] lengths = {1, 1, 2, 2, 10, 10, 9, 10, 10};
		RandomAccessMemory ra = new RandomAccessMemory();
		for (int i = 0; i < values.length; i++) {
			// clear sets both indexes to 0, so the write index equals each value's length.
			ra.clear();
			VarNum.writeUnsigned(values[i], ra);
			assertEquals("length of " + values[i], lengths[i], ra.getWriteIndex());
			assertEquals(values[i], VarNum.readUnsigned(ra));
			// readUnsigned must consume exactly the written bytes.
			assertTrue(ra.isEof());
		}
		ra.clear();
		VarNum.writeUnsigned(300, ra);
		// 300 is 0b100101100: its low seven bits are 44, plus the continuation bit 0x80, giving
		// 0xAC; then 300 >> 7 = 2 is the last byte, without that bit.
		assertEquals((byte) 0xAC, ra.readByte());
		assertEquals(2, ra.readByte());
	}

	@Test
	public void varStringKeepsUtf8AndWritesNullAsEmpty() {
		RandomAccessMemory ra = new RandomAccessMemory();
		// null and "" each write one byte, a zero length.
		new VarString(null).writeToStream(ra);
		new VarString("").writeToStream(ra);
		assertEquals(2, ra.getWriteIndex());
		// The length prefix is one byte, followed by 11 UTF-8 bytes.
		new VarString("Straße ✓").writeToStream(ra);
		assertEquals(2 + 1 + 11, ra.getWriteIndex()); // ß takes 2 bytes, ✓ 3
		VarString vs = new VarString();
		// readFromStream refills and returns the same VarString; null was written as empty, so it
		// reads back equal to EMPTY.
		assertTrue(VarString.EMPTY.equals(vs.readFromStream(ra)));
		assertEquals("", vs.readFromStream(ra).toString());
		assertEquals("Straße ✓", vs.readFromStream(ra).toString());
		assertTrue(ra.isEof());
	}

	@Test
	public void diskStreamsAreBigEndianWithExactIndexesAndEof() throws Exception {
		File f = tmp.newFile();
		OutStreamDisk os = new OutStreamDisk(f);
		// Big-endian: the int comes out as bytes 1, 2, 3, 4, and -2 as a long starts with 0xFF
		// bytes.
		os.writeInt(0x01020304);
		os.writeLong(-2);
		// 70000 bytes run past the first read buffer; the file totals 4 + 8 + 70000 + 1 = 70013
		// bytes.
		os.writeBytes(new byte[70000], 70000);
		os.writeByte((byte) 9);
		assertEquals(4 + 8 + 70000 + 1, os.getWriteIndex());
		os.close();
		byte[] raw = Files.readAllBytes(f.toPath());
		assertEquals(70013, raw.length);
		assertArrayEquals(new byte[] {1, 2, 3, 4, -1, -1}, java.util.Arrays.copyOf(raw, 6));

		InStreamDisk is = new InStreamDisk(f);
		assertEquals(0x01020304, is.readInt());
		assertEquals(-2, is.readLong());
		assertEquals(12, is.getReadIndex());
		// 12 + 65524 = 65536, where the first buffer ends; isEof must not report the end just
		// because a buffer is used up.
		is.skip(65524);
		assertFalse(is.isEof()); // at the end of the first buffer
		// 65536 + 4476 = 70012, leaving only the last byte.
		assertEquals(4476, is.readBytes(new byte[4476]));
		assertEquals(70012, is.getReadIndex());
		assertFalse(is.isEof());
		assertEquals(9, is.readByte());
		// isEof turns true only once the last byte is read.
		assertTrue(is.isEof());
		is.close();

		// An empty file is at its end at once, and a missing one throws a RuntimeException from
		// the constructor.
		InStreamDisk empty = new InStreamDisk(tmp.newFile());
		assertTrue(empty.isEof());
		empty.close();
		try {
			new InStreamDisk(new File(tmp.getRoot(), "missing"));
			fail();
		} catch (RuntimeException expected) {
			// RateLimiter relies on it
		}
	}

	@Test
	public void randomAccessDiskPatchesInPlaceWithoutTruncating() throws Exception {
		File f = tmp.newFile();
		// Layout: 1 byte, an int, a long and 100 counting bytes, 1 + 4 + 8 + 100 = 113 bytes.
		OutStreamDisk os = new OutStreamDisk(f);
		os.writeByte((byte) -7);
		os.writeInt(0);
		os.writeLong(0);
		for (int i = 0; i < 100; i++) os.writeByte((byte) i);
		os.close();

		// Opened with false, the file takes writes at a chosen index; bytes 1..12 are overwritten
		// in place.
		RandomAccessDisk rad = new RandomAccessDisk(f, false);
		rad.setWriteIndex(1);
		rad.writeInt(1);
		rad.writeLong(1234567890123L);
		rad.close();
		// The length stays 113, so patching does not truncate the bytes behind it.
		assertEquals(113, f.length());

		RandomAccessDisk ro = new RandomAccessDisk(f, true);
		ro.setReadIndex(110);
		// Byte 110 is counting byte 110 - 13 = 97.
		assertEquals(97, ro.readByte());
		ro.setReadIndex(0);
		assertEquals(-7, ro.readByte());
		assertEquals(1, ro.readInt());
		assertEquals(1234567890123L, ro.readLong());
		// The byte at 13 is the first counting byte, 0; skipping 98 reaches 112, the last, holding
		// 99.
		assertEquals(0, ro.readByte());
		ro.skip(98);
		assertFalse(ro.isEof());
		assertEquals(99, ro.readByte());
		assertTrue(ro.isEof());
		ro.close();
	}

	@Test
	public void randomAccessMemoryKeepsReadAndWriteApartAcrossGrowth() {
		RandomAccessMemory ra = new RandomAccessMemory();
		ra.writeByte((byte) 1); // makes longs straddle the page borders
		// 300000 longs after one byte end at 1 + 8 * 300000 = 2400001.
		for (long i = 0; i < 300000; i++) ra.writeLong(i * 1000003);
		long end = ra.getWriteIndex();
		assertEquals(1 + 8 * 300000, end);

		// rewrite one record in place and restore the append position, as VertexHashMap does
		ra.setWriteIndex(1 + 8 * 131071);
		// This long covers bytes 1048569..1048576, its last byte at 2^20.
		ra.writeLong(-42);
		// Restoring the write index lets later writes append again instead of overwriting the next
		// record.
		ra.setWriteIndex(end);

		ra.setReadIndex(1 + 8 * 131071);
		assertEquals(-42, ra.readLong());
		// The following long is untouched by the patch.
		assertEquals(131072L * 1000003, ra.readLong());
		ra.setReadIndex(1 + 8 * 299999);
		assertEquals(299999L * 1000003, ra.readLong());
		// isEof compares the read index with the write index: after the last long they are equal.
		assertTrue(ra.isEof());
		// Writing more moves the write index on, so the stream is no longer at its end.
		ra.writeInt(5);
		assertFalse(ra.isEof());
		assertEquals(5, ra.readInt());

		// A block of 2^20 + 3 bytes, written from index 5 over earlier data, must read back intact
		// across growth and page borders.
		byte[] block = new byte[(1 << 20) + 3];
		for (int i = 0; i < block.length; i++) block[i] = (byte) (i * 7);
		ra.setWriteIndex(5);
		ra.writeBytes(block, block.length);
		byte[] back = new byte[block.length];
		ra.setReadIndex(5);
		ra.readBytes(back);
		assertArrayEquals(block, back);

		// clear sets the write index back to 0 and leaves the stream at its end.
		ra.clear();
		assertEquals(0, ra.getWriteIndex());
		assertTrue(ra.isEof());
	}

	@Test
	public void varBeanFileCarriesLongArrayAndRandomAccessArray() throws Exception {
		File f = tmp.newFile();
		// VarBean wraps a value and writes it to a file; Long.MIN_VALUE and 2^40 must survive.
		new VarBean(new VarLongArray(new long[] {3, Long.MIN_VALUE, 1L << 40})).writeToFile(f);
		// get returns the read value as its concrete type, here VarLongArray.
		VarLongArray arr = (VarLongArray) new VarBean().readFromFile(f).get();
		assertArrayEquals(new long[] {3, Long.MIN_VALUE, 1L << 40}, arr.getLongs());

		RandomAccessArray raa = new RandomAccessArray();
		raa.writeLong(77);
		raa.writeByte((byte) 3);
		new VarBean(raa).writeToFile(f);
		// The read-back RandomAccessArray starts reading at 0 and ends where its writes ended.
		RandomAccessArray back = (RandomAccessArray) new VarBean().readFromFile(f).get();
		assertEquals(77, back.readLong());
		assertEquals(3, back.readByte());
		assertTrue(back.isEof());
	}

}
