/*
 * Serialises its in-memory bytes as a long length followed by the bytes, copied in 4 KiB chunks.
 */
package de.cm.osm2po.primitives;

/**
 * RandomAccessMemory that is itself a Var: written as its long size and its bytes.
 */
public class RandomAccessArray extends RandomAccessMemory implements Var<RandomAccessArray> {

	@Override
	public void writeToStream(OutStream outStream) {
		long size = getSize();
		outStream.writeLong(size);
		// Saving and restoring the read position means writing out does not move where callers
		// read.
		long readIndex = getReadIndex();
		setReadIndex(0);
		byte[] buf = new byte[4096];
		for (long left = size; left > 0; left -= buf.length) {
			if (left < buf.length) buf = new byte[(int) left];
			readBytes(buf);
			outStream.writeBytes(buf, buf.length);
		}
		setReadIndex(readIndex);
	}

	@Override
	public RandomAccessArray readFromStream(InStream inStream) {
		// Clearing first makes the read content replace the old bytes instead of being appended to
		// them.
		clear();
		byte[] buf = new byte[4096];
		for (long left = inStream.readLong(); left > 0; left -= buf.length) {
			if (left < buf.length) buf = new byte[(int) left];
			inStream.readBytes(buf);
			writeBytes(buf, buf.length);
		}
		return this;
	}

}
