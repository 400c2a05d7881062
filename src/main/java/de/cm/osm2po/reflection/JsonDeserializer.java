package de.cm.osm2po.reflection;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

public final class JsonDeserializer {

    private JsonDeserializer() {
        // noop
    }

    /**
     * Deserialize the specified json string into an Object of the specified
     * class.
     *
     * <p><code>deserialize(...)</code> tries to detect the value type by
     * analyzing the json string. This is a best guess. It successfully
     * deserializes to primitive types and similar entities such as String,
     * BigDecimal aso. Also it can deserialize to a Map and a List. However,
     * it can not find the best target object for a Custom Object.
     * So, if the destination Object is a Custom Object please use the
     * <code>deserialize</code> method with the additional Class Parameter
     * instead.
     *
     * @param json The json object representation as string
     * @return An Object of the underlaying/original source object
     */
    public static Object deserialize(String json) {
        return deserialize(json, null);
    }

    /**
     * Deserialize the specified json string into an instance of the specified
     * class.
     *
     * <p><code>deserialize(...)</code> tries to detect the value type by
     * analyzing the json string first. In particular, it detects a possible
     * discriminator property in the json string. If there's a class
     * defined in {@link de.cm.osm2po.reflection.Reflector.Discriminators} with
     * the annotation
     * {@link de.cm.osm2po.reflection.Reflector.Discriminator}, our parser tries
     * to deserialize the string value into this instance. If no Discriminator
     * could be found, this parser goes back to the specified target class.
     *
     * @param json  The json object representation as string
     * @param clazz The target instance class
     * @param <T>   The Type of the returned Object
     * @return An instance of the specified type.
     */
    public static <T> T deserialize(String json, Class<T> clazz) {
        return deserialize(json, clazz, 0);
    }

    /**
     * Deserialize the specified json string into an instance of the specified
     * class.
     *
     * <p><code>deserialize(...)</code> tries to detect the value type by
     * analyzing the json string first. In particular, it detects a possible
     * discriminator property in the json string. If there's a class
     * defined in {@link de.cm.osm2po.reflection.Reflector.Discriminators} with
     * the annotation
     * {@link de.cm.osm2po.reflection.Reflector.Discriminator}, our parser tries
     * to deserialize the string value into this instance. If no Discriminator
     * could be found, this parser goes back to the specified target class.
     *
     * @param json   The json object representation as string
     * @param clazz  The target instance class
     * @param filter A bit mask of filter attributes
     * @param <T>    The Type of the returned Object
     * @return An instance of the specified type.
     */
    public static <T> T deserialize(String json, Class<T> clazz, long filter) {
        @SuppressWarnings("unchecked") T result = (T) deserialize(json, (Type) clazz, filter);
        return result;
    }

    /**
     * Deserialize the specified json string into an instance of the specified
     * type.
     *
     * <p><code>deserialize(...)</code> tries to detect the value type by
     * analyzing the json string first. In particular, it detects a possible
     * discriminator property in the json string. If there's a class
     * defined in {@link de.cm.osm2po.reflection.Reflector.Discriminators} with
     * the annotation
     * {@link de.cm.osm2po.reflection.Reflector.Discriminator}, our parser tries
     * to deserialize the string value into this instance. If no Discriminator
     * could be found, this parser goes back to the specified target class.
     *
     * @param json The json object representation as string
     * @param type The target instance Type
     * @return An instance of the specified type.
     */
    public static Object deserialize(String json, Type type) {
        return deserialize(json, type, 0);
    }

    /**
     * Deserialize the specified json string into an instance of the specified
     * type.
     *
     * <p><code>deserialize(...)</code> tries to detect the value type by
     * analyzing the json string first. In particular, it detects a possible
     * discriminator property in the json string. If there's a class
     * defined in {@link de.cm.osm2po.reflection.Reflector.Discriminators} with
     * the annotation
     * {@link de.cm.osm2po.reflection.Reflector.Discriminator}, our parser tries
     * to deserialize the string value into this instance. If no Discriminator
     * could be found, this parser goes back to the specified target class.
     *
     * @param json   The json object representation as string
     * @param type   The target instance Type
     * @param filter A bit mask of filter attributes
     * @return An instance of the specified type.
     */
    public static Object deserialize(String json, Type type, long filter) {
        // Null input gives null. Any parse or reflection failure is rethrown as
        // IllegalArgumentException.
        if (null == json) return null;
        try {
            // pos is a one-element array so that nested parse calls can move a shared read
            // position forward.
            return parseValue(json.toCharArray(), new int[]{0}, type, filter);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Used for lazy deserialization: holds the raw json text of a value.
     */
    public static final class JsonString implements CharSequence {
        private final String string;

        public JsonString(String string) {
            this.string = string;
        }

        @Override
        public int length() {
            return string.length();
        }

        @Override
        public char charAt(int index) {
            return string.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return string.substring(start, end);
        }

        @Override
        public String toString() {
            return string;
        }
    }

    private static Map<Class<?>, Function<String, Object>> converterMap = new HashMap<>();

    static {
        // decode accepts hexadecimal and octal forms, so "0x1F" gives 31 and "010" gives 8 for
        // integer targets.
        converterMap.put(Integer.class, Integer::decode);
        converterMap.put(Long.class, Long::decode);
        converterMap.put(Short.class, Short::decode);
        converterMap.put(Byte.class, Byte::decode);
        // Only the first char is used. An empty string throws StringIndexOutOfBoundsException.
        converterMap.put(Character.class, s -> s.charAt(0));
        converterMap.put(Double.class, Double::valueOf);
        converterMap.put(Float.class, Float::valueOf);
        converterMap.put(Boolean.class, Boolean::valueOf);
        converterMap.put(int.class, Integer::decode);
        converterMap.put(long.class, Long::decode);
        converterMap.put(short.class, Short::decode);
        converterMap.put(byte.class, Byte::decode);
        converterMap.put(char.class, s -> s.charAt(0));
        converterMap.put(double.class, Double::valueOf);
        converterMap.put(float.class, Float::valueOf);
        converterMap.put(boolean.class, Boolean::valueOf);
        converterMap.put(BigInteger.class, BigInteger::new);
        converterMap.put(BigDecimal.class, BigDecimal::new);
        converterMap.put(ZonedDateTime.class, ZonedDateTime::parse);
        // Local date and time types are parsed as zoned timestamps and then lose their zone, so a
        // plain "2020-01-02" without time and offset does not parse.
        converterMap.put(LocalDateTime.class, s -> ZonedDateTime.parse(s).toLocalDateTime());
        converterMap.put(LocalDate.class, s -> ZonedDateTime.parse(s).toLocalDate());
        converterMap.put(Date.class, s -> Date.from(ZonedDateTime.parse(s).toInstant()));
        converterMap.put(GregorianCalendar.class, s -> GregorianCalendar.from(ZonedDateTime.parse(s)));
        converterMap.put(Calendar.class, s -> {
            Calendar c = Calendar.getInstance();
            c.setTime(Date.from(ZonedDateTime.parse(s).toInstant()));
            return c;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T valueOf(String s, Class<T> clazz) {
        Function<String, Object> conv = converterMap.get(clazz);
        // A null result tells castToken that this class has no converter and other conversions
        // should be tried.
        if (null == conv) return null;
        return (T) conv.apply(s);
    }

    private static void skipWhiteSpace(char[] chars, int[] pos) {
        loop:
        while (pos[0] < chars.length) {
            char c = chars[pos[0]++];
            switch (c) {
                case ' ':
                case '\n':
                case '\t':
                case '\r':
                    continue loop;
                default:
                    pos[0]--;
                    break loop;
            }
        }
    }

    /**
     * Skips an JSON value and returns the number of skipped chars.
     *
     * @param chars
     * @param pos
     * @return The number of skipped chars
     */
    private static int skipValue(char[] chars, int[] pos) {
        skipWhiteSpace(chars, pos);
        int startPos = pos[0];
        // openChar decides how far the skip goes. A quote uses the same char to open and close, so
        // the closeChar test runs first and the first unescaped quote ends the string at level 0.
        char openChar = chars[pos[0]++];
        char closeChar = 0;
        int level = 1;

        if ('\"' == openChar) {
            closeChar = '\"';
        } else if ('{' == openChar) {
            closeChar = '}';
        } else if ('[' == openChar) {
            closeChar = ']';
        } else {
            // Bare tokens such as numbers, true, false or null have no nesting. Level starts at 0,
            // so the first terminator ends them.
            openChar = 0;
            level = 0;
        }

        while (pos[0] < chars.length) {
            char c = chars[pos[0]++];
            // The char after a backslash is skipped, so an escaped quote or bracket never changes
            // the nesting level.
            if ('\\' == c) { // escaped char
                c = chars[pos[0]++];
                continue;
            }
            // A string inside an object or array is skipped whole, so its brackets do not count.
            if ('\"' == c && 0 != level && '\"' != openChar) {
                parseString(chars, pos);
                continue;
            }
            if (closeChar == c) {
                level--;
            } else if (openChar == c) {
                level++;
            }
            // A bare token (level 0 from the start) ends at the next ',', '"', ']' or '}'. A
            // quoted, braced or bracketed value ends when its own closing char brings level back
            // to 0. Only for the bare token is the terminator pushed back; a closing quote or
            // bracket stays consumed.
            if (0 == level && (c == ',' || c == '\"' || c == ']' || c == '}')) {
                if (0 == closeChar) pos[0]--;
                break;
            }
        }
        return pos[0] - startPos;
    }

    private static String parseKey(char[] chars, int[] pos) {
        skipWhiteSpace(chars, pos);
        char c = chars[pos[0]];
        // A '}' here means the object has no further keys, for example "{}" or a trailing '}'
        // after the last pair. Callers treat null as the end of the object.
        if ('}' == c) return null; // end of object
        if (c != '\"') {
            throw new RuntimeException("'\"' expected at position " + pos[0]);
        }
        pos[0]++;
        String key = parseString(chars, pos);
        skipWhiteSpace(chars, pos);
        c = chars[pos[0]++];
        if (c != ':') {
            throw new RuntimeException("':' expected at position " + (pos[0]));
        }
        skipWhiteSpace(chars, pos);
        return key;
    }

    /**
     * Deserializes the JSON string.
     *
     * @param chars
     * @param pos   Index of first char to parse
     * @param type  The value type of the value to parse, could be <code>Object.class</code>
     * @return Any value
     * @throws Exception
     */
    private static Object parseValue(char[] chars, int[] pos, Type type, long filter)
            throws Exception {

        // type information
        Class<?> clazz = null;
        Type[] generics = null;

        // Fetch clazz and generic type information (if any)
        if (type instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) type;
            clazz = (Class<?>) pType.getRawType();
            generics = pType.getActualTypeArguments();
        } else {
            clazz = (Class<?>) type;
        }

        // Handle lazy deserialization
        if (JsonString.class == clazz) {
            int nSkipped = skipValue(chars, pos);
            // skipValue starts after leading whitespace, so the copied text runs from the first
            // char of the value to the last char consumed. For a bare token the terminator is not
            // included.
            String json = String.copyValueOf(chars, pos[0] - nSkipped, nSkipped);
            return new JsonString(json);
        }

        // Fetch JSON string representation
        while (pos[0] < chars.length) {
            char c = chars[pos[0]++];
            switch (c) {
                case ' ':
                case '\n':
                case '\t':
                case '\r':
                    break;
                case '{':
                    // Case Map (if Type == Object or Map)
                    if (null == clazz || Object.class == clazz) {
                        clazz = Map.class;
                    }
                    if (Map.class.isAssignableFrom(clazz)) {
                        // Properties keeps its values as strings, so its values are read as String
                        // no matter what the JSON holds.
                        if (Properties.class == clazz) {
                            generics = new Type[]{String.class, String.class};
                        } else if (Map.class == clazz) {
                            clazz = HashMap.class;
                        }
                        if (null == generics) {
                            generics = new Type[]{String.class, Object.class};
                        }
                        Class<?> keyClazz = (Class<?>) generics[0];
                        Type valClazz = generics[1];

                        // Only String keys are accepted, because JSON object keys are always
                        // strings.
                        if (keyClazz != String.class) {
                            throw new RuntimeException("JSON-Keys must be Strings. Other types are currently not supported");
                        }

                        return parseMap(chars, pos, clazz, valClazz, filter);
                    }

                    // Check if this is a Discriminated Class.
                    // If found, take the corresponding sub-class as target
                    Reflector.Discriminators disc = clazz.getAnnotation(Reflector.Discriminators.class);
                    if (null != disc) {
                        String dtype = findDiscriminatorValue(disc.property(), chars, pos);
                        if (null != dtype) {
                            for (Reflector.Discriminator d : disc.value()) {
                                // A discriminator entry is used only when its class is a subtype
                                // of the requested class. Otherwise the requested class stays the
                                // target.
                                if (d.type().equals(dtype) && clazz.isAssignableFrom(d.clazz())) {
                                    clazz = d.clazz();
                                    break;
                                }
                            }
                        }
                    }

                    // Case POJO
                    return parseCustomObject(chars, pos, clazz, filter);

                case '[':
                    // Case List/Collection/Array (if Type == Object or Collection)
                    if (null == clazz || Object.class == clazz) {
                        clazz = Collection.class;
                    }
                    // Change class if necessary from inferface to default implementation
                    if (Collection.class.isAssignableFrom(clazz)) {
                        // An interface such as List or Collection cannot be instantiated, so an
                        // ArrayList is built instead. This would fail for a Set target, because an
                        // ArrayList cannot be cast to Set.
                        if (clazz.isInterface()) {
                            clazz = ArrayList.class; // Default Collection type
                        }
                        if (null == generics) {
                            generics = new Type[]{Object.class};
                        }
                        Type valClazz = generics[0];
                        return parseCollection(chars, pos, clazz, valClazz, filter);
                    } else if (clazz.isArray()) {
                        return parseArray(chars, pos, clazz, filter);
                    }
                    // Neither collection nor array: read on as string
                case '"':
                    // String
                    String value = parseString(chars, pos);
                    if (String.class == clazz) {
                        return value;
                    } else {
                        return castToken(value, clazz);
                    }
                default:
                    // Undetermined Value. We guess by analyzing the token:
                    pos[0]--;
                    String token = tokenizeValue(chars, pos);
                    return castToken(token, clazz);
            }
        }
        // Input that holds only whitespace gives null.
        return null; // EOF
    }

    private static Object castToken(String s, Class<?> clazz)
            throws Exception {
        // A bare or quoted "null" gives null for every target type, including String.
        if ("null".equals(s)) return null;
        Object o = valueOf(s, clazz); // Try to cast to primitive types
        if (null != o) return o;
        // With no target class, a non-numeric token stays a String. A number, for example, is
        // returned as its text.
        if (null == clazz || String.class == clazz || Object.class == clazz) return s; // String or Object
        // Enum constants are matched by toString, not by name, and the match is case-sensitive.
        if (clazz.isEnum()) {
            for (Object e : clazz.getEnumConstants()) {
                if (e.toString().equals(s)) {
                    return e;
                }
            }
        }
        // still not found? No way! (Missing enum value, received string value aso.)
        throw new ClassCastException("Cannot cast '" + s + "' to Class " + (null == clazz ? "null" : clazz.getSimpleName()));
    }

    private static String findDiscriminatorValue(String prop, char[] chars, int[] pos)
            throws Exception {
        // The scan only looks ahead: the position is saved here and restored below, so the object
        // is parsed again from its first key once the target class is known.
        int posCpy = pos[0];
        String dtype = null;
        while (pos[0] < chars.length && null == dtype) {
            // Get key...
            String key = parseKey(chars, pos);
            if (null == key) break;
            // Look for discriminator..
            if (!prop.equals(key)) {
                skipValue(chars, pos);
            } else {
                // Reads the discriminator value as a String. A non-string value goes through
                // castToken, which returns the token text for String.class.
                dtype = (String) parseValue(chars, pos, String.class, 0);
            }
            // Search for key-value delimiter
            skipWhiteSpace(chars, pos);
            // Stops at the first char after a value that is not ','. A closing '}' or any
            // unexpected char ends the search with whatever was found so far, which may be null.
            if (',' != chars[pos[0]++]) break;
        }
        // Restores the position even when the discriminator was found, because parseCustomObject
        // has to read every property, the discriminator included.
        pos[0] = posCpy;
        return dtype;
    }

    private static String parseString(char[] chars, int[] pos) {
        StringBuilder sb = new StringBuilder();
        while (pos[0] < chars.length) {
            char c = chars[pos[0]++];
            if (c == '\"') {
                break;
            } else if (c == '\\') { // Escape sequenz
                c = chars[pos[0]++];
                switch (c) {
                    case '\"'://quotation mark
                        break;
                    case '\\': //reverse solidus
                        break;
                    case '/':
                        break;
                    case 'b':
                        c = '\b'; //backspace
                        break;
                    case 'f':
                        c = '\f'; //form feed
                        break;
                    case 'n':
                        c = '\n'; //newline
                        break;
                    case 'r':
                        c = '\r'; //carriage return
                        break;
                    case 't':
                        c = '\t'; //horizontal tabulator
                        break;
                    case 'u':
                        //Unicode: four hex digits
                        char[] rawChars = new char[4];
                        for (int i = 0; i < 4; i++)
                            rawChars[i] = chars[pos[0]++];
                        String hexNumber = new String(rawChars);
                        c = (char) Integer.parseInt(hexNumber, 16);
                }
            }
            // Unknown escapes such as "\x" keep the char after the backslash.
            sb.append(c);
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Object parseMap(char[] chars, int[] pos, Class<?> clazz, Type valClazz, long filter)
            throws Exception {

        Map<Object, Object> map = (Map<Object, Object>) clazz.getConstructor().newInstance();
        // parseValue already consumed the '{'; stepping back lets the loop read it again, so the
        // first key is parsed through the same '{' or ',' branch as every later key.
        --pos[0];
        while (pos[0] < chars.length) {
            char c = chars[pos[0]++];
            switch (c) {
                case ',':
                case '{':
                    String key = parseKey(chars, pos);
                    if (null != key) {
                        Object val = parseValue(chars, pos, valClazz, filter);
                        // Keys whose value is null are left out of the map instead of being stored
                        // with a null value. A duplicate key replaces the earlier value.
                        if (null != val) map.put(key, val);
                    }
                    break;
                case '}':
                    return map; // close object
            }
        }
        return null; // EOF
    }

    private static Object parseCustomObject(char[] chars, int[] pos, Class<?> clazz, long filter)
            throws Exception {

        Object custObj = clazz.getConstructor().newInstance();
        // Steps back onto the '{' that parseValue consumed, so the opening brace and each ',' both
        // lead into parseKey the same way.
        --pos[0];
        while (pos[0] < chars.length) {
            char c = chars[pos[0]++];
            switch (c) {
                case ',':
                case '{':
                    String key = parseKey(chars, pos);
                    if (null == key) break;
                    Reflector.Setter setter = Reflector.getSetter(key, clazz, filter);
                    if (null == setter) {
                        // Properties with no setter are skipped whole, including nested objects
                        // and arrays.
                        skipValue(chars, pos); // Ignore key/value pair
                    } else {
                        Object value = parseValue(chars, pos, setter.implType, filter);
                        setter.setValue(custObj, value);
                    }
                    // Each key/value pair starts with no key carried over from the previous pair.
                    key = null;
                    break;
                case '}':
                    return custObj; // close object
            }
        }
        return null; // EOF
    }

    private static Object parseArray(char[] chars, int[] pos, Class<?> clazz, long filter)
            throws Exception {
        Class<?> elmClass = clazz.getComponentType();
        // Starts with room for 1024 elements and doubles when full, for example 1024 to 2048 when
        // the 1025th element arrives. The closing ']' trims the array to the exact count.
        Object array = Array.newInstance(elmClass, 1024);
        Object copy = null;
        // Steps back onto the '[' that parseValue consumed, so the first element is read through
        // the same '[' or ',' branch as the rest.
        --pos[0];
        int n = 0;
        while (pos[0] < chars.length) {
            char c = chars[pos[0]++];
            switch (c) {
                case ',':
                case '[':
                    skipWhiteSpace(chars, pos);
                    // Empty slots such as "[,]" or "[1,,2]" add no element.
                    if (']' == chars[pos[0]] || ',' == chars[pos[0]]) continue; // next item pls.
                    Object o = parseValue(chars, pos, elmClass, filter);
                    if (Array.getLength(array) == n) {
                        copy = Array.newInstance(elmClass, n * 2);
                        System.arraycopy(array, 0, copy, 0, n);
                        array = copy;
                    }
                    // Array.set unboxes values for primitive component types. A null element in a
                    // primitive array throws IllegalArgumentException.
                    Array.set(array, n++, o);
                    break;
                case ']':
                    copy = Array.newInstance(elmClass, n);
                    System.arraycopy(array, 0, copy, 0, n);
                    array = copy;
                    return array; // close array
            }
        }
        return null; // EOF
    }

    @SuppressWarnings("unchecked")
    private static Object parseCollection(char[] chars, int[] pos, Class<?> clazz, Type elmClass, long filter)
            throws Exception {

        Collection<Object> col = (Collection<Object>) clazz.getConstructor().newInstance();
        // Steps back onto the '[' that parseValue consumed, so the first element and each later
        // one share the '[' or ',' branch.
        --pos[0];
        while (pos[0] < chars.length) {
            char c = chars[pos[0]++];
            switch (c) {
                case ',':
                case '[':
                    skipWhiteSpace(chars, pos);
                    // Empty slots add no element to the collection, but an explicit null is added
                    // as null.
                    if (']' == chars[pos[0]] || ',' == chars[pos[0]]) continue; // next item pls.
                    Object o = parseValue(chars, pos, elmClass, filter);
                    col.add(o);
                    break;
                case ']':
                    return col; // close array
            }
        }
        return null; // EOF
    }

    /**
     * An unquoted value in a JSON string may be one of the following values:
     * <p/>
     * <ul>
     * <li>A JSON Number:
     * <code>-234.2950E-2</code>
     * <li>A JSON Boolean:
     * <code>true</code> or <code>false</code>
     * <li>A JSON null:
     * <code>null</code>
     * </ul>
     * Whitespace inside the token is dropped.
     *
     * @param chars
     * @param pos
     * @return The token text
     */
    private static String tokenizeValue(char[] chars, int[] pos) {
        StringBuilder sb = new StringBuilder();
        loop:
        while (pos[0] < chars.length) {
            char c = chars[pos[0]++];
            switch (c) {
                case ' ':
                case '\r':
                case '\n':
                case '\t':
                    // Whitespace is dropped instead of ending the token, so "1 2" becomes "12".
                    break;
                case ']':
                case '}':
                case ',':
                    // The terminator is left in place for the enclosing map, object or array loop
                    // to read.
                    pos[0]--;
                    break loop;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
