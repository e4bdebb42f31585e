/*
 * Static helpers that exchange two elements in place, one for an hppc IntArrayList and one for a
 * float array; swapping an index with itself changes nothing.
 */
package io.zennenex.lucene.geo.util;

import com.carrotsearch.hppc.IntArrayList;

/**
 * Element swaps for the arrays Lucene's ArrayUtil does not cover.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static void swap(IntArrayList list, int i, int j) {
        int tmp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, tmp);
    }

    public static void swap(float[] array, int i, int j) {
        float tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }
}
