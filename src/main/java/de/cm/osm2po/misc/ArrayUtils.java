package de.cm.osm2po.misc;

import java.util.Arrays;

/**
 * Static helpers on arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * @return the elements of a followed by those of b; either may be null
     */
    public static String[] stringArrayConcat(String[] a, String... b) {
        if (null == a) a = new String[0];
        if (null == b) b = new String[0];
        // copyOf pads the tail with nulls, which b then fills, e.g. {"x"} and {"y","z"} give
        // {"x","y","z"}.
        String[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * @return the distinct values of a, sorted ascending
     */
    public static int[] intArrayDistinct(int[] a) {
        // Works on a copy, so a stays as it was; a must not be null.
        int[] sorted = Arrays.copyOf(a, a.length);
        Arrays.sort(sorted);
        int n = 0;
        for (int i = 0; i < sorted.length; i++) {
            // n counts the kept values and sorted[n-1] is the last one kept, e.g. {3,1,3,2} gives
            // {1,2,3}.
            if (0 == n || sorted[n - 1] != sorted[i]) sorted[n++] = sorted[i];
        }
        return Arrays.copyOf(sorted, n);
    }

    /**
     * @return the arrays one after the other; null arrays are skipped
     */
    public static int[] intArrayConcat(int[]... arrays) {
        int n = 0;
        for (int[] a : arrays) {
            // The varargs array itself must not be null; only its elements may be.
            if (a != null) n += a.length;
        }
        int[] result = new int[n];
        n = 0;
        for (int[] a : arrays) {
            if (a != null) {
                System.arraycopy(a, 0, result, n, a.length);
                n += a.length;
            }
        }
        return result;
    }

    /**
     * Reverses a[from..to], both inclusive.
     */
    public static void intArrayReverse(int[] a, int from, int to) {
        // Does nothing when from >= to.
        while (from < to) {
            intArraySwap(a, from++, to--);
        }
    }

    /**
     * Moves the count elements at from so that they start at to; the elements between shift by
     * count. intArrayMove(a, to, from, count) undoes it.
     */
    public static void intArrayMove(int[] a, int from, int to, int count) {
        if (from == to) return;
        // The block is saved first because the shift overwrites it. For example, {0,1,2,3,4} with
        // from 0, to 2, count 2 gives {2,3,0,1,4}. to + count must not exceed a.length.
        int[] block = Arrays.copyOfRange(a, from, from + count);
        if (from < to) {
            System.arraycopy(a, from + count, a, from, to - from);
        } else {
            System.arraycopy(a, to, a, to + count, from - to);
        }
        System.arraycopy(block, 0, a, to, count);
    }

    public static void intArraySwap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}
