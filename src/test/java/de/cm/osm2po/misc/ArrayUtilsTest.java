/*
 * Pins down the index conventions of the int array helpers: inclusive reverse ranges, moves
 * between two positions that undo each other, sorted distinct output and null parts in
 * concatenation.
 */
package de.cm.osm2po.misc;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class ArrayUtilsTest {

    @Test
    public void distinctIsSortedWithoutDuplicates() {
        // Seven inputs with repeats give four values, sorted ascending.
        assertArrayEquals(new int[]{-2, 1, 3, 7}, ArrayUtils.intArrayDistinct(new int[]{7, 3, 1, 3, -2, 7, 1}));
    }

    @Test
    public void reverseIncludesBothEnds() {
        int[] a = {0, 1, 2, 3, 4, 5};
        // Both 1 and 4 are inclusive, so the four elements at 1..4 are reversed while 0 and 5 stay
        // put.
        ArrayUtils.intArrayReverse(a, 1, 4);
        assertArrayEquals(new int[]{0, 4, 3, 2, 1, 5}, a);
    }

    @Test
    public void moveIsUndoneByTheOppositeMove() {
        int[] a = {0, 1, 2, 3, 4, 5};
        // With the last argument 1, the element at index 1 ends at index 4 and the elements at
        // 2..4 shift left by one; moving from 4 back to 1 restores the order.
        ArrayUtils.intArrayMove(a, 1, 4, 1);
        assertArrayEquals(new int[]{0, 2, 3, 4, 1, 5}, a);
        ArrayUtils.intArrayMove(a, 4, 1, 1);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5}, a);
    }

    @Test
    public void concatSkipsNullParts() {
        // A null part adds nothing, and a null array given to stringArrayConcat acts as an empty
        // one.
        assertArrayEquals(new int[]{1, 2, 3}, ArrayUtils.intArrayConcat(new int[]{1}, null, new int[]{2, 3}));
        assertArrayEquals(new String[]{"a", "b"}, ArrayUtils.stringArrayConcat(null, "a", "b"));
        assertArrayEquals(new String[]{"x", "a"}, ArrayUtils.stringArrayConcat(new String[]{"x"}, "a"));
    }
}
