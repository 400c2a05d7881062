package de.cm.osm2po.reflection;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects and caches getters and setters of classes, built from public
 * fields and from fields or methods annotated with {@link Reflectable}.
 *
 * Limitations:
 *
 * - Type variables are resolved only against the type arguments of the
 * direct generic superclass of the class declaring the member
 * - Methods are only considered if annotated; getX() and setX(...) names
 * are mapped to the property x
 */
public final class Reflector {

	private Reflector() {}

	public static enum MemberAccess {
		/** readable and writable */
		ReadWrite,
		/** readable only, default for public final fields */
		ReadOnly,
		/** writable only */
		WriteOnly,
		/** not collected */
		Ignore
	}

	/**
	 * Base class for getters and setters, identified by a property name
	 * and a filter bit mask.
	 */
	private abstract static class Accessor {
		public final String name;
		public final long filter;

		private Accessor(final String name, final long filter) {
			this.name = name;
			this.filter = filter;
		}

		protected final boolean matchesFilter(final long bits) {
			// A query of 0 matches every accessor. Otherwise any shared bit is enough, so an
			// accessor whose filter is 0 only turns up in queries with 0. For example, filter
			// 0b0110 matches bits 0b0100 but not 0b1000.
			if(0 == bits) return true;
			return 0 != (this.filter & bits); 
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Accessors for reading a property value of an object instance.
	 */
	public abstract static class Getter extends Accessor {
		public final boolean nullable;
		/** lower order comes first in listings */
		public final int order;

		public abstract Object getValue(final Object obj) throws Exception;

		public Getter(final String name, final long filter, final boolean nullable, final int order) {
			super(name, filter);
			this.nullable = nullable;
			this.order = order;
		}
	}

	/**
	 * Accessors for setting values of types that are compatible
	 * with the accessors type in an object instance.
	 */
	public abstract static class Setter extends Accessor {
		/** type that has to be served for this setter */
		public final Type implType;

		public abstract void setValue(final Object context, final Object value) throws Exception;

		public Setter(final String name, final long filter, final boolean nullable, final Type implType) {
			super(name, filter);
			this.implType = implType;
		}
	}

	public static final class ConstantGetter extends Getter {
		private final Object value;

		public ConstantGetter(final String name, final Object value, final int order) {
			// With filter 0, this getter is only returned for queries whose filter is 0.
			super(name, 0, false, order);
			this.value = value;
		}

		@Override
		public Object getValue(final Object obj) throws Exception {
			return this.value;
		}
	}

	/**
	 * An accessor reading the value of a field of an instance.
	 */
	public static final class FieldGetter extends Getter {
		public final Field field;

		public FieldGetter(final String name, final long filter, final boolean nullable,
				final int order, final Field field) {
			super(name, filter, nullable, order);
			this.field = field;
		}

		@Override
		public Object getValue(final Object obj) throws Exception {
			return this.field.get(obj);
		}
	}

	/**
	 * An accessor reading a value by invoking a parameterless method
	 * of an instance.
	 */
	public static final class MethodGetter extends Getter {
		private final Method method;

		public MethodGetter(final String name, final long filter, final boolean nullable, 
				final int order, final Method method) {
			super(name, filter, nullable, order);
			this.method = method;
		}

		@Override
		public Object getValue(final Object obj) throws Exception {
			return this.method.invoke(obj);
		}
	}

	/**
	 * An accessor setting the value of a field of an instance.
	 */
	public static final class FieldSetter extends Setter {
		private final Field field;

		/**
		 * @param field is accessible
		 */
		public FieldSetter(final String name, final long filter, 
				final boolean nullable, final Field field, final Type implType) {
			super(name, filter, nullable, implType);
			this.field = field;
		}

		@Override
		public void setValue(final Object context, final Object value) throws Exception {
			this.field.set(context, value);
		}
	}

	/**
	 * An accessor setting a value by invoking a method with one
	 * parameter of an instance.
	 */
	public static final class MethodSetter extends Setter {
		private final Method method;

		/**
		 * @param method is accessible
		 */
		public MethodSetter(final String name, final long filter, final boolean nullable, 
				final Method method, final Type implType) {
			super(name, filter, nullable, implType);
			this.method = method;
		}

		@Override
		public void setValue(final Object instance, final Object value) throws Exception {
			this.method.invoke(instance, value);
		}
	}

	private static final class Accessors {
		public final Map<String, Getter> getterMap = new LinkedHashMap<String, Getter>();
		public final Map<String, Setter> setterMap = new HashMap<String, Setter>();
	}

	private static final Map<Class<?>,Accessors> classMap = new HashMap<Class<?>,Accessors>();

	/**
	 * @return the setter of the class rootClass under the name key, or null.
	 * This method is thread safe.
	 */
	public static Setter getSetter(final String key, final Class<?> rootClass, final long filter) {
		// A null class yields null instead of building accessors.
		if(null == rootClass) return null;
		final Setter accessor = getAccessors(rootClass).setterMap.get(key);
		if(null == accessor) return null;
		if(!accessor.matchesFilter(filter)) return null;
		return accessor;
	}

	/**
	 * @return the getter of the class rootClass under the name key, or null.
	 * This method is thread safe.
	 */
	public static Getter getGetter(final String key, final Class<?> rootClass, final long filter) {
		if(null == rootClass) return null;
		final Getter accessor = getAccessors(rootClass).getterMap.get(key);
		if(null == accessor) return null;
		if(!accessor.matchesFilter(filter)) return null;
		return accessor;
	}

	/**
	 * @return all getters of rootClass matching the filter.
	 */
	public static Iterator<Getter> getGetters(final Class<?> rootClass, final long filter) {
		return getAccessors(rootClass).getterMap.values().stream()
				.filter(g -> g.matchesFilter(filter))
				.iterator();
	}

	/**
	 * @return all setters of rootClass matching the filter.
	 */
	public static Iterator<Setter> getSetters(final Class<?> rootClass, final long filter) {
		return getAccessors(rootClass).setterMap.values().stream()
				.filter(s -> s.matchesFilter(filter))
				.iterator();
	}

	/**
	 * This method is thread safe.
	 */
	private static synchronized Accessors getAccessors(final Class<?> rootClass) {
		// The method is synchronized, so only one thread builds the accessors of a class. Later
		// calls return the cached instance.
		Accessors accessors = classMap.get(rootClass);
		if(accessors != null) return accessors;
		// else :
		accessors = new Accessors();
		// Type arguments the subclass passed to the generic superclass, used to
		// resolve type variables of members declared in that superclass.
		Type[] genericClassTypeArguments = null;
		// Walks from rootClass upwards, stopping at Object or at an interface, so an interface
		// gets no accessors. Within a class, methods are registered before fields. Because every
		// registration uses putIfAbsent, subclass members win over superclass members, and methods
		// win over fields of the same name.
		for(Class<?> currentClass = rootClass; currentClass != Object.class && !currentClass.isInterface(); 
				currentClass = currentClass.getSuperclass()) {
			// at first try methods
			for(final Method method : currentClass.getDeclaredMethods()) {
				// Static methods never become accessors, even when annotated.
				if(Modifier.isStatic(method.getModifiers())) continue;
				final Reflectable methodAnnotation = method.getAnnotation(Reflectable.class);
				if(methodAnnotation != null) {
					final String methodName = method.getName();
					final String accessorKey = 0 == methodAnnotation.name().length() ?
						derivePropertyFromSetterOrGetterName(methodName) : methodAnnotation.name();
					final MemberAccess memberAccess = methodAnnotation.value();
					final boolean canRead = MemberAccess.ReadWrite == memberAccess || MemberAccess.ReadOnly == memberAccess;
					final boolean canWrite = MemberAccess.ReadWrite == memberAccess || MemberAccess.WriteOnly == memberAccess;

					// parameterless methods are getters:
					if(canRead && method.getParameterTypes().length == 0) {
						method.setAccessible(true);
						accessors.getterMap.putIfAbsent(accessorKey,
								new MethodGetter(accessorKey, methodAnnotation.filter(), 
										methodAnnotation.serializeNull(), methodAnnotation.order(), 
										method));
					} 
					// methods with one parameter are setters:
					else if(canWrite && method.getParameterTypes().length == 1) {
						method.setAccessible(true);
						Class<?> annotatedImplClass = methodAnnotation.implclass();
						// Void.class is the annotation default and means no implementation class
						// was given.
						if(Void.class == annotatedImplClass) annotatedImplClass = null;
						final Type methodParam0Type = resolveType(method.getGenericParameterTypes()[0], 
								annotatedImplClass, genericClassTypeArguments);
						accessors.setterMap.putIfAbsent(accessorKey, 
								new MethodSetter(accessorKey, methodAnnotation.filter(), 
										methodAnnotation.serializeNull(), method, methodParam0Type));
					}
				}
			}
			// then try fields
			for(final Field field : currentClass.getDeclaredFields()) {
				String accessorKey = field.getName();
				final int modifiers = field.getModifiers();
				MemberAccess memberAccess = MemberAccess.Ignore;
				// Without the annotation, only public instance fields are collected, and public
				// final ones are read-only. The annotation replaces this access completely, so
				// private or static fields can be collected too.
				if(Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers))
					memberAccess = Modifier.isFinal(modifiers) ? 
							MemberAccess.ReadOnly : MemberAccess.ReadWrite;

				long filter = 0;
				boolean serializeNull = true;
				// Unannotated fields get order 999 while the annotation defaults to 0. Annotated
				// fields therefore list before plain public fields unless an order is set.
				int order = 999;
				Class<?> implClass = null;
				final Reflectable reflectable = field.getAnnotation(Reflectable.class);
				if(reflectable != null) {
					serializeNull = reflectable.serializeNull();
					order = reflectable.order();
					memberAccess = reflectable.value();
					if(reflectable.name().length() > 0) accessorKey = reflectable.name();
					if(reflectable.implclass() != Void.class) implClass = reflectable.implclass();
					filter = reflectable.filter();
				}

				Type fieldType = resolveType(field.getGenericType(), implClass, genericClassTypeArguments);

				// Final static fields can not be settable
				if(Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
					if(MemberAccess.WriteOnly == memberAccess) 
						memberAccess = MemberAccess.Ignore;
					else if(MemberAccess.ReadWrite == memberAccess) 
						memberAccess = MemberAccess.ReadOnly;
				}

				if(memberAccess != MemberAccess.Ignore) {
					// This lets non-public annotated fields be read and written.
					field.setAccessible(true);
					if(MemberAccess.ReadWrite == memberAccess || MemberAccess.WriteOnly == memberAccess) {
						final Setter setter = new FieldSetter(accessorKey, filter, serializeNull, field, fieldType);
						// accessors registered before, e.g. by methods or subclasses, win
						accessors.setterMap.putIfAbsent(accessorKey, setter);
					}
					if(MemberAccess.ReadWrite == memberAccess || MemberAccess.ReadOnly == memberAccess) {
						final Getter getter = new FieldGetter(accessorKey, filter, serializeNull, order, field);
						// accessors registered before, e.g. by methods or subclasses, win
						accessors.getterMap.putIfAbsent(accessorKey, getter);
					}
				}
			}

			final Type genericSuperClass = currentClass.getGenericSuperclass();
			// These are the type arguments currentClass passes to its superclass, and they serve
			// only the next, higher class. They are reset on every level, so a type variable
			// resolves only one level above the declaring subclass.
			genericClassTypeArguments = null;
			if(genericSuperClass instanceof ParameterizedType) {
				final ParameterizedType pt = (ParameterizedType) genericSuperClass;
				// remember type parameters
				genericClassTypeArguments = pt.getActualTypeArguments();
			}
		} // for currentClass

		// add discriminator const, if any
		final Class<?> superClass = rootClass.getSuperclass();
		// Only the direct superclass of rootClass is checked. Because the discriminator is added
		// after all members, a member with the same name keeps precedence. Its order of -1 puts it
		// ahead of the default orders.
		final Discriminators discriminators = null == superClass ? null : superClass.getAnnotation(Discriminators.class);
		if(discriminators != null) {
			final String dtypeName = discriminators.property();
			for(final Discriminator discriminator : discriminators.value()) {
				if(discriminator.clazz() == rootClass) {
					final ConstantGetter discType = 
						new ConstantGetter(dtypeName, discriminator.type(), -1);
					accessors.getterMap.putIfAbsent(dtypeName, discType);
				}
			}
		}

		// sort getters before readd to map for stable representations of instances of the class
		final ArrayList<Getter> list = new ArrayList<Getter>(accessors.getterMap.values());
		// Sorts by ascending order, breaking ties by name. For example, ("type",-1), ("b",0),
		// ("a",0), ("z",999) sort as type, a, b, z.
		Collections.sort(list, (a,b) -> {
			int comp = a.order - b.order;
			if(0 == comp) {
				comp = a.name.compareTo(b.name);
			}
			return comp;
		});

		// Re-inserting into the LinkedHashMap makes its iteration follow the sorted order. The
		// setter map is a HashMap and stays unordered.
		accessors.getterMap.clear();
		for(final Getter getter : list) accessors.getterMap.put(getter.name, getter);

		// cache the lists
		classMap.put(rootClass, accessors);

		return accessors;
	}

	/**
	 * Returns the implementation type of a type defined by itself or in
	 * some hierarchy level of parent classes. The return value is the
	 * type itself for simple types and a {@link ParamType} for
	 * parameterized types.
	 */
	private static Type resolveType(final Type type, Class<?> implClass, final Type[] typeArgs) {
		// Model fields may be formal generics, so we must be able to deal
		// with TypeVariables arbitrarily nested in ParametrizedTypes.
		if(type instanceof TypeVariable) {
			final TypeVariable<?> tv = (TypeVariable<?>) type;
			final String genericName = tv.getName();
			// A variable with no known arguments, as on rootClass itself, or one declared by a
			// method resolves to its first bound, Object if it has none.
			if(null == typeArgs || !(tv.getGenericDeclaration() instanceof Class)) return tv.getBounds()[0];
			// The variable is matched by name against the parameters of its declaring class, and
			// its position selects the argument. For example, with Box<K,V> and Sub
			// extends Box<String,Integer>, V has index 1 and resolves to Integer.
			final TypeVariable<?>[] typeParameters = tv.getGenericDeclaration().getTypeParameters();
			for(int i = 0; i < typeParameters.length; i++) {
				if(typeParameters[i].getName().equals(genericName)) {
					return typeArgs[i];
				}
			}
			// Thrown when no type parameter carries that name.
			throw new RuntimeException("Could not resolve type for "
					+"<" + genericName + "> of " + tv.getTypeName());
		} else if(type instanceof ParameterizedType) {
			final ParameterizedType ptype = (ParameterizedType) type;
			// A given implClass replaces the raw type. For example, a List<String> field with
			// implclass ArrayList becomes ArrayList<String>.
			if(null == implClass) implClass = (Class<?>) ptype.getRawType();

			final Type[] types = ptype.getActualTypeArguments();
			for(int i = 0; i < types.length; i++) {
				types[i] = resolveType(types[i], null, typeArgs);
			}
			return new ParamType(implClass, types);
		}
		// Plain classes and all other kinds of Type are returned unchanged.
		return type;
	}

	/**
	 * Factory method for a compact representation of a possible
	 * complex type parameterization.
	 */
	public static ParamType T(final Class<?> rootClass, final Type ... generics) {
		return new ParamType(rootClass, generics);
	}

	/**
	 * Compact representation of a possible complex type parameterization.
	 */
	public static final class ParamType implements ParameterizedType {

		private Class<?> clazz;
		private Type[] generics;

		private ParamType(final Class<?> clazz, final Type ... generics) {
			this.clazz = clazz;
			this.generics = generics;
		}

		@Override public Type[] getActualTypeArguments() {
			return this.generics;
		}

		@Override public Type getRawType() {
			return this.clazz;
		}

		@Override public Type getOwnerType() {
			// A ParamType never reports an owner type.
			return null;
		}

		@Override
		public String toString() {
			String s = this.clazz.getSimpleName();
			if(this.generics.length > 0) {
				s += "<";
				for(int i = 0; i < this.generics.length; i++) {
					if(i > 0) s += ",";
					if(this.generics[i] instanceof ParamType) {
						s += this.generics[i].toString();
					} else if(this.generics[i] instanceof Class) {
						s += ((Class<?>)this.generics[i]).getSimpleName();
					} else {
						s += this.generics[i].getTypeName();
					}
				}
				s += ">";
			}
			return s;
		}
	}

	private static String derivePropertyFromSetterOrGetterName(final String name) {
		// For example, "setName" gives "name" and "getURL" gives "uRL". "settle" stays unchanged
		// because 't' is lowercase, and "get" stays unchanged because it is too short.
		if(name.length() > 3 && (name.startsWith("set") || name.startsWith("get"))) {
			final char[] carr = name.substring(3).toCharArray();
			if((carr[0] >= 'A') & (carr[0] <= 'Z')) {
				// Setting bit 32 lowercases ASCII 'A' to 'Z', for example 'N' (78) becomes 'n'
				// (110).
				carr[0] |= 32;
				return new String(carr);
			}
		}
		return name;
	}

	/**
	 * Placed on a superclass, adds to each listed subclass a constant
	 * getter named {@link #property()} that returns the
	 * {@link Discriminator#type()} of that subclass.
	 *
	 * Example:
     *  <pre>
     *  &#064;Discriminators(
     *  	property = "type", // sub classes get type: "bar"
     *  	value = {
     *      	&#064;Discriminator(
     *      		type = "bar",
     *      		clazz = BarFoo.class
     *      	)
     *  	}
     *  )
     *  abstract class Foo {
     *  }
     *
     *  public class BarFoo extends Foo {
     *  }
     *  </pre>
	 */
	@Retention( RetentionPolicy.RUNTIME )
	@Target(ElementType.TYPE)
	public @interface Discriminators {
		String property() default "type";
		Discriminator[] value();
	}

	public @interface Discriminator {
		String type();
		Class<?> clazz();
	}

	/**
	 * Marks fields and methods to be collected as getters or setters.
	 */
	@Retention( RetentionPolicy.RUNTIME )
	@Target({ElementType.FIELD, ElementType.METHOD})
	@Documented
	public @interface Reflectable {
		MemberAccess value() default MemberAccess.ReadWrite;
		String name() default "";
		long filter() default 0;
		Class<?> implclass() default Void.class;
		boolean serializeNull() default true;
		/** lower order comes first in listings */
		int order() default 0;
	}

}
