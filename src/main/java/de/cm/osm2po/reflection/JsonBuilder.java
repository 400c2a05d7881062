/*
 * Turns Java values into compact JSON text and re-indents JSON text. The build overloads
 * optionally wrap the result in a one-key object, then hand off to appendValue. appendValue picks
 * a form by runtime type and recurses into arrays, collections, maps and bean getters, passing the
 * same filter down every level. All date and time overloads end in the ZonedDateTime one, so they
 * share one ISO offset format. prettyPrint works on the text alone, tracking the nesting depth and
 * whether it is inside a string literal.
 */
package de.cm.osm2po.reflection;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This is a simple Java to JSON Builder.
 * Values have to be simple (or Map, Collection, Array).
 * JavaBeans are mapped automatically by
 * their getters.
 */
public final class JsonBuilder {

    private JsonBuilder() {}

    public static String build(Object obj) {
        return build(obj, null, 0);
    }

    public static String build(Object obj, long filter) {
        return build(obj, null, filter);
    }

    public static String build(Object obj, String name) {
        return build(obj, name, 0);
    }

    /**
     * With a null name the bare value is returned; otherwise the name is escaped as a key, so
     * build(5, "n") gives {"n":5}. The overloads without a filter pass 0.
     */
    public static String build(Object obj, String name, long filter) {
        StringBuilder sb = new StringBuilder();
        if (null==name) {
            appendValue(obj, sb, filter);
        }
        else {
            sb.append('{').append(toJsonQuoted(name)).append(':');
            appendValue(obj, sb, filter);
            sb.append('}');
        }
        return sb.toString();
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    private static void appendValue(Object obj, StringBuilder sb, long filter) {
        // A null at any depth, including array elements and map values, is written as the literal
        // null.
        if (null==obj) {
            sb.append("null");
            return;
        }

        Class<? extends Object> clazz = obj.getClass();
        if (clazz.isArray()) {
            Class<?> elmClazz = clazz.getComponentType();
            // Arrays.toString gives "[1, 2]", which is valid JSON. A char array is written as an
            // array of one-char strings.
            if (elmClazz.isPrimitive()) {
                if (long.class==elmClazz) {
                    sb.append(Arrays.toString((long[]) obj));
                }
                else if (int.class==elmClazz) {
                    sb.append(Arrays.toString((int[]) obj));
                }
                else if (short.class==elmClazz) {
                    sb.append(Arrays.toString((short[]) obj));
                }
                else if (byte.class==elmClazz) {
                    sb.append(Arrays.toString((byte[]) obj));
                }
                else if (double.class==elmClazz) {
                    sb.append(Arrays.toString((double[]) obj));
                }
                else if (float.class==elmClazz) {
                    sb.append(Arrays.toString((float[]) obj));
                }
                else if (boolean.class==elmClazz) {
                    sb.append(Arrays.toString((boolean[]) obj));
                }
                else if (char.class==elmClazz) {
                    // The chars are boxed into an Object[] of Strings and sent back through
                    // appendValue, so each one is escaped by toJsonQuoted; a quote char becomes
                    // "\"".
                    appendValue(new String((char[]) obj).chars().mapToObj(c -> String.valueOf((char) c)).toArray(), sb, filter);
                }
            }
            else {
                // Elements of object arrays recurse one by one, and notfirst puts a comma only
                // between them, so an empty array gives [].
                sb.append('[');
                boolean notfirst = false;
                for(Object o: (Object[])obj) {
                    if (notfirst) {
                        sb.append(',');
                    }
                    else {
                        notfirst = true;
                    }
                    appendValue(o, sb, filter);
                }
                sb.append(']');
            }
        }
        else if (obj instanceof JsonDeserializer.JsonString) {
            // The toString text is inserted unquoted and unescaped, so it must already be valid
            // JSON.
            sb.append(obj.toString());
        }
        else if (obj instanceof String) {
            sb.append(toJsonQuoted(obj.toString()));
        }
        else if (obj instanceof Number) {
            // NaN and Infinity are no JSON numbers, so they are written as strings.
            boolean finite = !(obj instanceof Double || obj instanceof Float) || Double.isFinite(((Number) obj).doubleValue());
            // Only Double and Float are tested, so Integer, Long, BigDecimal and other Number
            // types always take toString.
            sb.append(finite ? obj.toString() : toJsonQuoted(obj.toString()));
        }
        else if (obj instanceof Boolean) {
            sb.append(obj.toString());
        }
        else if (obj instanceof Date) {
            // Timestamp and the SQL date types are Date subclasses and land here. This and the
            // other date checks must stay above the "java." check below, which would otherwise
            // catch them as plain strings.
            sb.append(toJsonQuoted((Date) obj));
        }
        else if (obj instanceof Calendar) {
            sb.append(toJsonQuoted((Calendar) obj));
        }
        else if (obj instanceof LocalDate) {
            sb.append(toJsonQuoted((LocalDate) obj));
        }
        else if (obj instanceof LocalDateTime) {
            sb.append(toJsonQuoted((LocalDateTime) obj));
        }
        else if (obj instanceof ZonedDateTime) {
            sb.append(toJsonQuoted((ZonedDateTime) obj));
        }
        else if (obj instanceof Enum) {
            // toString gives the constant's name unless the enum overrides it.
            sb.append(toJsonQuoted(obj.toString()));
        }
        else if (obj instanceof Collection) {
            sb.append('[');
            boolean notfirst = false;
            for(Object o: (Collection<?>) obj) {
                if (notfirst) {
                    sb.append(',');
                }
                else {
                    notfirst = true;
                }
                appendValue(o, sb, filter);
            }
            sb.append(']');
        }
        else if (obj instanceof Map) {
            // A Properties object can also hold non-String values through put; those entries are
            // dropped, and the comma logic only counts entries that are written.
            boolean isPropMap = obj instanceof Properties;
            Map<Object,Object> map = (Map<Object,Object>) obj;
            sb.append('{');
            boolean notfirst = false;
            for(Map.Entry<Object,Object> entry: map.entrySet()) {
                Object value = entry.getValue();
                if (isPropMap && !(value instanceof String)) {
                    continue;
                }
                if (notfirst) {
                    sb.append(',');
                }
                else {
                    notfirst = true;
                }
                // Keys are turned into their toString text, so an Integer key 3 becomes "3"; two
                // keys with the same text both appear.
                appendValue(entry.getKey().toString(), sb, filter);
                sb.append(':');
                appendValue(entry.getValue(), sb, filter);
            }
            sb.append('}');
        }
        else if (clazz.getName().startsWith("java.")){
            // other JDK classes are written as quoted strings, not mapped by getters
            sb.append(toJsonQuoted(obj.toString()));
        }
        else {
            // Objects of any remaining type are written as JSON objects, with one member per
            // getter that Reflector returns for the class and the filter.
            boolean notfirst = false;
            sb.append('{');
            Iterator<Reflector.Getter> getters = Reflector.getGetters(clazz, filter);
            while(getters.hasNext()) {
                try {
                    Reflector.Getter getter = getters.next();
                    Object objVal = getter.getValue(obj);

                    // A null value is left out entirely unless the getter is marked nullable, in
                    // which case it is written as null.
                    if (null==objVal && !getter.nullable) {
                        continue;
                    }
                    if (notfirst) {
                        sb.append(',');
                    }
                    else {
                        notfirst = true;
                    }
                    // The property name goes through appendValue as a String, so it is quoted and
                    // escaped like any key.
                    appendValue(getter.name, sb, filter);
                    sb.append(':');
                    appendValue(objVal, sb, filter);
                }
                catch(Exception e) {
                    // Any failure from a getter or from a nested value ends the whole build,
                    // because build returns only after appendValue finishes.
                    throw new RuntimeException(e);
                }
            }
            sb.append('}');
        }
    }

    /**
     * @return a JSON String representation of the given cal object or null if cal==null
     */
    public static String toJsonQuoted(Calendar cal) {
        if (null==cal) {
            return "null";
        }
        // A GregorianCalendar keeps its own zone; any other Calendar goes through Date and so gets
        // the system default offset.
        if (cal instanceof GregorianCalendar) {
            ZonedDateTime zdt = ((GregorianCalendar)cal).toZonedDateTime();
            return toJsonQuoted(zdt);
        }
        return toJsonQuoted(cal.getTime());
    }

    /**
     * @return a JSON String representation of the given date object or null if date==null
     */
    public static String toJsonQuoted(Date date) {
        if (null==date) {
            return "null";
        }
        // A Date has no zone, so the system default zone supplies the offset. The output therefore
        // depends on the host's settings. SQL dates and times have no toInstant, so their millis
        // are taken; a Timestamp keeps its nanos.
        Instant instant = date instanceof Timestamp ? date.toInstant() : Instant.ofEpochMilli(date.getTime());
        ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
        return toJsonQuoted(zdt);
    }

    /**
     * @return a JSON String representation of the given ld object or null if ld==null
     */
    public static String toJsonQuoted(LocalDate ld) {
        if (null==ld) {
            return "null";
        }
        // The date is taken at the start of the day, with the default zone's offset at that
        // instant.
        ZonedDateTime zdt = ZonedDateTime.of(ld, LocalTime.ofSecondOfDay(0), ZoneId.systemDefault());
        return toJsonQuoted(zdt);
    }

    /**
     * @return a JSON String representation of the given ldt object or null if ldt==null
     */
    public static String toJsonQuoted(LocalDateTime ldt) {
        if (null==ldt) {
            return "null";
        }
        // ZonedDateTime.of moves a local time that falls in a daylight-saving gap later by the
        // length of the gap.
        ZonedDateTime zdt = ZonedDateTime.of(ldt, ZoneId.systemDefault());
        return toJsonQuoted(zdt);
    }

    /**
     * @return a JSON String representation of the given zdt object (ISO offset date time) or null if zdt==null
     */
    public static String toJsonQuoted(ZonedDateTime zdt) {
        if (null==zdt) {
            return "null";
        }
        // ISO_OFFSET_DATE_TIME writes the numeric offset but not the zone ID, and it writes
        // fractional seconds only when they are nonzero.
        return "\"" + zdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "\"";
    }

    /**
     * Encodes the given string s to a json String.
     */
    public static String toJsonQuoted(String s) {
        if (null==s) {
            return "null";
        }
        int len = s.length();
        char[] newc = new char[len*6+2];

        int n = 0;
        newc[n++] = '\"';
        for(int i=0; i<len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\b': newc[n++] = '\\'; newc[n++] = 'b';  break;
                case '\t': newc[n++] = '\\'; newc[n++] = 't';  break;
                case '\n': newc[n++] = '\\'; newc[n++] = 'n';  break;
                case '\f': newc[n++] = '\\'; newc[n++] = 'f';  break;
                case '\r': newc[n++] = '\\'; newc[n++] = 'r';  break;
                case '\"': newc[n++] = '\\'; newc[n++] = '\"'; break;
                case '\\': newc[n++] = '\\'; newc[n++] = '\\'; break;
                default: {
                    if (c > 0x7f || c < 0x20) {
                        newc[n++] = '\\';
                        newc[n++] = 'u';
                        String hex = Integer.toHexString(c);
                        int xlen = hex.length();
                        for (int x=xlen; x<4; x++) {
                            newc[n++] = '0';
                        }
                        for (int x=0; x<xlen; x++) {
                            newc[n++] = hex.charAt(x);
                        }
                    }
                    else {
                        newc[n++] = c;
                    }
                }
            }
        }
        newc[n++] = '\"';
        return new String(newc, 0, n);
    }

    /**
     * Starts a new line and repeats indent once per level; a level of zero or below adds no
     * indent.
     */
    private static void prettyNewLine(String indent, int level, StringBuilder sb) {
        sb.append('\n');
        for(int i=0; i<level; i++) {
            sb.append(indent);
        }
    }

    public static String prettyPrint(String json) {
        return prettyPrint(json, "  ");
    }

    /**
     * Whitespace outside strings is dropped first, so input that is already indented is laid out
     * again from scratch.
     */
    public static String prettyPrint(String json, String indent) {
        StringBuilder sb  = new StringBuilder(json.length()*2);
        int level = 0;
        boolean stringMode = false;
        char prevChar = ' ';

        for(char c: json.toCharArray()) {

            // Inside a string every char is copied as is, so commas and brackets in values do not
            // change the layout.
            if (stringMode) {
                // With "a\\" the second backslash resets prevChar to a space, so the final quote
                // is taken as the end of the string.
                if ('"'==c && '\\' != prevChar) {
                    stringMode = false;
                }
                // an escaped backslash must not escape the following char
                prevChar = ('\\' == prevChar && '\\' == c) ? ' ' : c;
                sb.append(c);
            }
            else {
                switch(c) {

                    case ' ', '\t', '\r', '\n':
                    break;

                    case ',':
                        sb.append(c);
                        prettyNewLine(indent, level, sb);
                    break;

                    case '[', '{':
                        sb.append(c);
                        level++;
                        prettyNewLine(indent, level, sb);
                    break;

                    case ']', '}':
                        // The level drops before the line break, so a closing bracket lines up
                        // with its opener's line. An empty {} comes out as "{", an indented empty
                        // line, then "}".
                        level--;
                        prettyNewLine(indent, level, sb);
                        sb.append(c);
                    break;

                    default:
                        sb.append(c);
                        // Any other char is copied; only a quote switches into string mode.
                        stringMode = '"' == c;
                }
            }
        }
        return sb.toString();
    }
}
