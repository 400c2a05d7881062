/*
 * Builds an IndexRaw of LatLons records and a Dictionary mapping names to ids, writes both behind
 * three leading bytes into one file, then connects readers both on disk and, with the leading
 * bytes stripped, in memory. Both answer alike, so each block is found through the read index set
 * before connect and does not depend on where it sits in the file.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

public class DictionaryIndexRawTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void indexAndDictionaryAnswerInFileAndInMemory() throws Exception {
		IndexRaw<LatLons> index = new IndexRaw<>();
		// create takes a work directory and a log before records are pushed.
		index.create(tmp.getRoot(), Log.empty());
		LatLons line = new LatLons().append(1, 1).append(2, 2).append(3, 3);
		// push returns consecutive indexes from 0.
		assertEquals(0, index.push(line));
		line.clear(); // pushed records are serialised at once
		assertEquals(1, index.push(line.append(4, 4)));
		line.clear();
		// An emptied line is still pushed as record 2, later fetched with size 0.
		assertEquals(2, index.push(line));

		Dictionary dic = new Dictionary();
		dic.create(tmp.getRoot(), Log.empty());
		// One name may carry several ids and one id several names.
		dic.add(1, "main street");
		dic.add(1, "street");
		dic.add(3, "street");
		dic.add(2, "main road");
		// The same id and name twice must still yield id 2 once.
		dic.add(2, "main road");
		dic.add(3, "mainz");
		dic.add(5, "straße");
		// "ma" is shorter than the prefix "main", so its id 4 must not show up in that search.
		dic.add(4, "ma");

		// both blocks behind 3 leading bytes, as in a geo extension
		File file = tmp.newFile();
		// Three zero bytes come first, so the index starts at 3 and the dictionary at dicPos.
		OutStream os = new OutStreamDisk(file);
		os.writeBytes(new byte[3], 3);
		index.build(os);
		// The dictionary's start is taken right after the index block is written, as the reader
		// needs it.
		long dicPos = os.getWriteIndex();
		dic.build(os);
		os.close();

		RandomAccessDisk disk = new RandomAccessDisk(file, true);
		check(disk, 3, dicPos);
		disk.close();

		byte[] bytes = Files.readAllBytes(file.toPath());
		RandomAccessMemory mem = new RandomAccessMemory();
		// Only the bytes after the first three are copied, so both block starts shift down by 3.
		mem.writeBytes(Arrays.copyOfRange(bytes, 3, bytes.length), bytes.length - 3);
		check(mem, 0, dicPos - 3);
	}

	private void check(RandomAccess ra, long indexPos, long dicPos) {
		// connect reads a block from the current read index, which must therefore be set to each
		// block's start first.
		ra.setReadIndex(indexPos);
		IndexRaw<LatLons> index = new IndexRaw<>();
		index.connect(ra);
		ra.setReadIndex(dicPos);
		Dictionary dic = new Dictionary();
		dic.connect(ra);

		assertEquals(3, index.getIndexSize());
		final int[] count = new int[1];
		// This LatLons reads only the leading count, an unsigned VarNum, proving a stored record
		// starts with its coordinate count.
		LatLons countOnly = new LatLons() {
			@Override
			public LatLons readFromStream(InStream inStream) {
				count[0] = (int) VarNum.readUnsigned(inStream);
				return this;
			}
		};
		// fetch fills and returns the object passed in.
		assertSame(countOnly, index.fetch(0, countOnly));
		assertEquals(3, count[0]);
		LatLons first = index.fetch(0, new LatLons());
		assertEquals(3, first.getSize());
		assertEquals(LatLon.toCoord(1, 1), first.getCoord(0));
		assertEquals(LatLon.toCoord(3, 3), first.getCoord(2));
		assertEquals(LatLon.toCoord(4, 4), index.fetch(1, new LatLons()).getCoord(0));
		// The empty record gives size 0, distinct from the null for indexes outside 0..2.
		assertEquals(0, index.fetch(2, new LatLons()).getSize());
		// 3, equal to the size, and -1 are out of range.
		assertNull(index.fetch(3, new LatLons()));
		assertNull(index.fetch(-1, new LatLons()));

		assertArrayEquals(new int[] {1, 3}, dic.get("street"));
		assertArrayEquals(new int[] {2}, dic.get("main road"));
		// get needs the whole name, so the prefix "mai" finds nothing.
		assertNull(dic.get("mai"));
		assertNull(dic.get("zzz"));
		// "main street", "main road" and "mainz" give 1, 2, 3, with 2 once although added twice.
		assertArrayEquals(new int[] {1, 2, 3}, dic.findByStartsWith("main"));
		// "street" gives 1 and 3, "straße" gives 5; the ids are merged, deduplicated and sorted.
		assertArrayEquals(new int[] {1, 3, 5}, dic.findByStartsWith("str"));
		assertNull(dic.findByStartsWith("x"));
		// Changing returned arrays must not alter later answers, so each call hands out its own
		// array.
		dic.get("street")[0] = 99;
		dic.findByStartsWith("str")[0] = 99;
		assertArrayEquals(new int[] {1, 3}, dic.get("street"));
		assertArrayEquals(new int[] {1, 3, 5}, dic.findByStartsWith("str"));
	}

}
