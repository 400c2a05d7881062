/*
 * Keeps a static two-way registry between one-byte type ids and Var classes, so a stream can name
 * a class by its id and VarBean can recreate it. The static block creates both maps and registers
 * the built-in types; registerType keeps the maps in step, typeIdOf looks up a class, and
 * newInstanceOf builds an instance through the no-argument constructor.
 */
package de.cm.osm2po.primitives;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VarTypeDesk {

	/**
	 * Type Id zu Class Mapping
	 */
	private static Map<Byte,Class<? extends Var<?>>> registryForId;

	/**
	 * Class zu Type Id Mapping
	 */
	private static Map<Class<? extends Var<?>>,Byte> registryForClass;

	/**
	 * Reserved type id for a null Var.
	 */
	public final static byte TYPE_NULL = 0b00000000;

	static {
		// Both maps must exist before registerPrimitiveTypes runs, because registerType reads and
		// fills them.
		registryForId = new HashMap<Byte,Class<? extends Var<?>>>(100);
		registryForClass = new HashMap<Class<? extends Var<?>>,Byte>(100);
		registerPrimitiveTypes();
	}

	private VarTypeDesk() {
		// nop
	}

	@SuppressWarnings({ "unchecked" })
	public static void registerType(byte typeId, String clazz, ClassLoader classLoader) {
		try {
			// Loads and initialises the class with the given loader; any failure, including one
			// from the checks in registerType, is rethrown as RuntimeException.
			Class<?> varClass = Class.forName(clazz, true, classLoader);
			registerType(typeId, (Class<? extends Var<?>>) varClass);
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException("Class not found: " + clazz);
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	public static void registerType(byte typeId, Class<? extends Var<?>> clazz) {
		if (TYPE_NULL == typeId) {
			throw new RuntimeException("Type 0 is reserved for NULL");
		}
		checkGetterType(clazz);
		// Registering the same id with the same class again is accepted; an id or class already
		// paired differently is rejected.
		Class<?> c = registryForId.get(typeId);
		Byte t = registryForClass.get(clazz);
		if ((null == t) && (null == c)) {
			registryForId.put(typeId, clazz);
			registryForClass.put(clazz, typeId);
		} else {
			if (!(Byte.valueOf(typeId).equals(t) && clazz.equals(c))) {
				throw new RuntimeException(
						"VarType Id " + typeId + " or " + clazz.getName() + " already reserved");
			}
		}
	}

	/**
	 * The class must be assignable to the return type
	 * of its readFromStream() method.
	 */
	private static void checkGetterType(Class<? extends Var<?>> clazz) {
		try {
			// getMethod only finds a public readFromStream(InStream); its return type must be the
			// class or a supertype, and any failure, including a missing method, becomes a
			// RuntimeException.
			Method method = clazz.getMethod("readFromStream", InStream.class);
			Class<?> returnType = method.getReturnType();
			if (!returnType.isAssignableFrom(clazz)) {
				throw new RuntimeException("Wrong return type in " + clazz.getName() + ".readFraomStream()");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void registerPrimitiveTypes() {

		// Built-in ids are -128 to -109 and -100 to -96; VarBean writes these bytes to streams and
		// maps them back here, so changing an id makes earlier written data resolve to another
		// class or to none.
		registerType((byte) -128, VarBean.class);

		registerType((byte) -127, VarByte.class);
		registerType((byte) -126, VarShort.class);
		registerType((byte) -125, VarInt.class);
		registerType((byte) -124, VarLong.class);
		registerType((byte) -123, VarNum.class);

		registerType((byte) -122, VarString.class);

		registerType((byte) -121, VarByteArray.class);
		registerType((byte) -120, VarShortArray.class);
		registerType((byte) -119, VarIntArray.class);
		registerType((byte) -118, VarLongArray.class);

		registerType((byte) -117, IntIntBag.class);
		registerType((byte) -116, IntLongBag.class);
		registerType((byte) -115, LongIntBag.class);
		registerType((byte) -114, LongLongBag.class);

		registerType((byte) -113, IntSet.class);
		registerType((byte) -112, LongSet.class);

		registerType((byte) -111, IntIntHashMap.class);
		registerType((byte) -110, IntFloatHashMap.class);
		registerType((byte) -109, LongLongHashMap.class);

		registerType((byte) -100, RandomAccessArray.class);

		registerType((byte) -99, VarBooleanArray.class);

		registerType((byte) -98, VarBooleanArray2D.class);

		registerType((byte) -97, VarDoubleBooleanArray2D.class);
		registerType((byte) -96, VarByteArray2D.class);
	}

	/**
	 * Specific Var Implementation-Class for specified VarType
	 */
	public static Class<? extends Var<?>> classOfType(byte typeId) {
		try {
			// Returns null for an unregistered id.
			return registryForId.get(typeId);
		} catch (Throwable t) {
			throw new RuntimeException("No Var-Type registered for Type ID "
					+ typeId + " or Default Constructor missing.");
		}
	}

	/**
	 * Instantiate implementation for specified VarType
	 */
	public static Var<?> newInstanceOf(byte typeId) {
		try {
			Class<?> clazz = registryForId.get(typeId);
			// An unknown id or a class without an accessible no-argument constructor both end in
			// the same RuntimeException.
			return (Var<?>) clazz.getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
			throw new RuntimeException("No Var-Type registered for Type ID "
					+ typeId + " or Default Constructor missing.");
		}
	}

	/**
	 * VarType of the specified Var implementation (class)
	 */
	public static byte typeIdOf(Var<?> var) {
		@SuppressWarnings("unchecked")
		Class<? extends Var<?>> clazz = (Class<? extends Var<?>>) var.getClass();
		return typeIdOf(clazz);
	}

	/**
	 * Typ of a registered Var-Class
	 */
	public static byte typeIdOf(Class<? extends Var<?>> clazz) {
		try {
			// Unboxing the Byte fails for an unregistered class, which is reported as
			// RuntimeException.
			return registryForClass.get(clazz);
		} catch (Throwable t) {
			throw new RuntimeException("No VarType registered for Class " + clazz.getName());
		}
	}

	/**
	 * Get all registered Types
	 */
	public static byte [] getRegisteredTypes() {
		// The order follows the HashMap key set and is not sorted.
		Set<Byte> keys = registryForId.keySet();
		byte [] types = new byte [keys.size()];
		int n = 0;
		for (byte type : keys) {
			types[n++] = type;
		}
		return types;
	}
}
