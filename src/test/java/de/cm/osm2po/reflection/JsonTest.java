/*
 * Checks JSON handling: JsonBuilder writes a java.sql.Date like the java.util.Date of the same
 * time and writes fields in name order, nulls as null; JsonDeserializer fills nested generic lists
 * and maps from field types, skips unknown members and sets a type-variable field; JsonParser
 * returns top-level scalars as strings.
 */
package de.cm.osm2po.reflection;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonTest {

    /**
     * Every field pairs a container with a nested generic, so their element types must come from
     * the declared field types.
     */
    public static class Bean {
        public java.sql.Date day;
        public List<Map<String, Integer>> rows;
        public Map<String, List<String>> tags;
        public List<List<Integer>> grid;
    }

    public static class Box<T> {
        public T value;
    }

    @Test
    public void sqlDateIsWrittenLikeItsDate() {
        Bean bean = new Bean();
        bean.day = java.sql.Date.valueOf("2020-01-02");
        // Fields appear in name order, grid before rows and tags, not in declaration order.
        assertEquals("{\"day\":" + JsonBuilder.toJsonQuoted(new Date(bean.day.getTime()))
                + ",\"grid\":null,\"rows\":null,\"tags\":null}", JsonBuilder.build(bean));
    }

    @Test
    public void nestedGenericsSkippedObjectsTopLevelValuesAndTypeVariablesAreRead() {
        // The unknown member x holds a string containing "}", which must not end the skipped
        // object early.
        Bean bean = JsonDeserializer.deserialize(
                "{\"x\":{\"s\":\"}\"},\"rows\":[{\"a\":1}],\"tags\":{\"k\":[\"x\",\"y\"]},\"grid\":[[1,2]]}", Bean.class);
        assertEquals(Collections.singletonList(Collections.singletonMap("a", 1)), bean.rows);
        assertEquals(Collections.singletonMap("k", Arrays.asList("x", "y")), bean.tags);
        assertEquals(Collections.singletonList(Arrays.asList(1, 2)), bean.grid);
        assertEquals("abc", JsonParser.parse("\"abc\""));
        // A number at the top level comes back as the string "42".
        assertEquals("42", JsonParser.parse("42"));
        // Box is used raw, so T carries no element type, and the JSON string is set as it is.
        assertEquals("v", JsonDeserializer.deserialize("{\"value\":\"v\"}", Box.class).value);
    }
}
