package de.cm.osm2po.reflection;

/**
 * Parses JSON into a generic tree of maps, lists, strings and numbers.
 */
public final class JsonParser {

    /**
     * Holds only the static entry point, so it has no instances.
     */
    private JsonParser() {
        // noop
    }

    public static Object parse(String json) {
        // All parsing happens in JsonDeserializer. This only forwards the text.
        return JsonDeserializer.deserialize(json);
    }
}
