package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.File;

/**
 * Append-only store of Var records, fetched by index. Records are pushed into a temporary file,
 * then built into one block: [int n][long offset per record][records], offsets relative to the
 * block start, so that a connected block can be read from any position of a RandomAccess.
 */
public class IndexRaw<T extends Var<?>> {

	private File tmpFile;
	private OutStream tmpStream;
	private LongArray offsets;
	private int size;

	private RandomAccess ra;
	private long base;

	/**
	 * Starts the build mode, with the temporary file in workDir.
	 */
	public void create(File workDir, Log log) {
		tmpFile = Utils.createTmpFile(workDir);
		tmpStream = new OutStreamDisk(tmpFile);
		offsets = new LongArray();
		size = 0;
	}

	/**
	 * Serialises obj at once, so the caller may reuse it.
	 * @return the index of obj, counting from 0
	 */
	public int push(T obj) {
		// Offsets are positions in the temporary file; build shifts them by the header size.
		offsets.push(tmpStream.getWriteIndex());
		obj.writeToStream(tmpStream);
		return size++;
	}

	public int getIndexSize() {
		return size;
	}

	public void build(OutStream os) {
		// Closing flushes the temporary stream, so the file length covers every record before it
		// is copied.
		tmpStream.close();
		// 4 bytes for the count plus 8 per offset; with 2 records the header is 20, so record 0
		// starts 20 bytes after the block start.
		long header = 4 + 8L * size;
		os.writeInt(size);
		for (int i = 0; i < size; i++) {
			os.writeLong(header + offsets.get(i));
		}
		InStream in = new InStreamDisk(tmpFile);
		byte[] buf = new byte[1 << 16];
		for (long left = tmpFile.length(); left > 0; left -= buf.length) {
			if (left < buf.length) buf = new byte[(int) left];
			in.readBytes(buf);
			os.writeBytes(buf, buf.length);
		}
		in.close();
		tmpFile.delete();
		offsets = null;
	}

	/**
	 * Attaches a built block that starts at the read index of ra.
	 */
	public void connect(RandomAccess ra) {
		synchronized (ra) {
			this.ra = ra;
			base = ra.getReadIndex();
			// size now comes from the block, replacing any count left from build mode.
			size = ra.readInt();
		}
	}

	/**
	 * Reads record idx into obj.
	 * @return obj, or null if idx is out of range
	 */
	public T fetch(int idx, T obj) {
		if (idx < 0 || idx >= size) return null;
		synchronized (ra) {
			// Two hops: read the offset slot of idx, then seek to the record relative to base.
			ra.setReadIndex(base + 4 + 8L * idx);
			ra.setReadIndex(base + ra.readLong());
			obj.readFromStream(ra);
		}
		return obj;
	}

}
