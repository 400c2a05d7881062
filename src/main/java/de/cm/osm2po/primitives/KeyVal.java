/*
 * Immutable key-value holders, one class per pair of key and value types, plus IntV with any value
 * type and the fully generic KV.
 */
package de.cm.osm2po.primitives;

/**
 * Key-value pairs handed out by the iterators of the hash maps.
 */
public final class KeyVal {

	/**
	 * Private, so the outer class serves only as a namespace for the pair classes and is never
	 * instantiated.
	 */
	private KeyVal() {
		// nop
	}

	public static final class IntInt {
		public final int key;
		public final int value;
		public IntInt(int key, int value) {
			this.key = key;
			this.value = value;
		}
	}

	public static final class IntDouble {
		public final int key;
		public final double value;
		public IntDouble(int key, double value) {
			this.key = key;
			this.value = value;
		}
	}

	public static final class IntFloat {
		public final int key;
		public final float value;
		public IntFloat(int key, float value) {
			this.key = key;
			this.value = value;
		}
	}

	public static final class LongLong {
		public final long key;
		public final long value;
		public LongLong(long key, long value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Pairs a primitive int key with a value of any type; the value is stored as given.
	 */
	public static final class IntV<T> {
		public final int key;
		public final T value;
		public IntV(int key, T value) {
			this.key = key;
			this.value = value;
		}
	}

	public static final class KV<K, V> {
		public final K key;
		public final V value;
		public KV(K key, V value) {
			this.key = key;
			this.value = value;
		}
	}

}
