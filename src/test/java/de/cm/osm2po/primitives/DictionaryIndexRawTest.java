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

public class DictionaryIndexRawTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void indexAndDictionaryAnswerInFileAndInMemory() throws Exception {
		IndexRaw<VarIntArray> index = new IndexRaw<>();
		index.create(tmp.getRoot(), Log.empty());
		int[] values = {1, 2, 3};
		assertEquals(0, index.push(new VarIntArray(values)));
		values[0] = 7; // pushed records are serialised at once
		assertEquals(1, index.push(new VarIntArray(new int[] {4})));
		assertEquals(2, index.push(new VarIntArray(new int[0])));

		Dictionary dic = new Dictionary();
		dic.create(tmp.getRoot(), Log.empty());
		dic.add(1, "main street");
		dic.add(1, "street");
		dic.add(3, "street");
		dic.add(2, "main road");
		dic.add(2, "main road");
		dic.add(3, "mainz");
		dic.add(5, "straße");
		dic.add(4, "ma");

		// both blocks behind 3 leading bytes, as in a geo extension
		File file = tmp.newFile();
		OutStream os = new OutStreamDisk(file);
		os.writeBytes(new byte[3], 3);
		index.build(os);
		long dicPos = os.getWriteIndex();
		dic.build(os);
		os.close();

		RandomAccessDisk disk = new RandomAccessDisk(file, true);
		check(disk, 3, dicPos);
		disk.close();

		byte[] bytes = Files.readAllBytes(file.toPath());
		RandomAccessMemory mem = new RandomAccessMemory();
		mem.writeBytes(Arrays.copyOfRange(bytes, 3, bytes.length), bytes.length - 3);
		check(mem, 0, dicPos - 3);
	}

	private void check(RandomAccess ra, long indexPos, long dicPos) {
		ra.setReadIndex(indexPos);
		IndexRaw<VarIntArray> index = new IndexRaw<>();
		index.connect(ra);
		ra.setReadIndex(dicPos);
		Dictionary dic = new Dictionary();
		dic.connect(ra);

		assertEquals(3, index.getIndexSize());
		final int[] count = new int[1];
		VarIntArray countOnly = new VarIntArray() {
			@Override
			public VarIntArray readFromStream(InStream inStream) {
				count[0] = inStream.readInt();
				return this;
			}
		};
		assertSame(countOnly, index.fetch(0, countOnly));
		assertEquals(3, count[0]);
		assertArrayEquals(new int[] {4}, index.fetch(1, new VarIntArray()).getInts());
		assertArrayEquals(new int[] {1, 2, 3}, index.fetch(0, new VarIntArray()).getInts());
		assertEquals(0, index.fetch(2, new VarIntArray()).getInts().length);
		assertNull(index.fetch(3, new VarIntArray()));
		assertNull(index.fetch(-1, new VarIntArray()));

		assertArrayEquals(new int[] {1, 3}, dic.get("street"));
		assertArrayEquals(new int[] {2}, dic.get("main road"));
		assertNull(dic.get("mai"));
		assertNull(dic.get("zzz"));
		assertArrayEquals(new int[] {1, 2, 3}, dic.findByStartsWith("main"));
		assertArrayEquals(new int[] {1, 3, 5}, dic.findByStartsWith("str"));
		assertNull(dic.findByStartsWith("x"));
		dic.get("street")[0] = 99;
		dic.findByStartsWith("str")[0] = 99;
		assertArrayEquals(new int[] {1, 3}, dic.get("street"));
		assertArrayEquals(new int[] {1, 3, 5}, dic.findByStartsWith("str"));
	}

}
