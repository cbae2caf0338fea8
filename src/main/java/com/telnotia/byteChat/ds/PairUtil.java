package com.telnotia.byteChat.ds;

import java.util.List;

/**
 * Sorts lists of Pair in place.
 */
public class PairUtil {

    /** Sorts the list by each pair's second value, highest first. */
    public static <F, S extends Comparable<S>> void sortBySecond(List<Pair<F, S>> list) {
        // Swapping a and b in the comparison sorts from highest to lowest, and a null second makes
        // compareTo throw.
        list.sort((a, b) -> b.second.compareTo(a.second));
    }
}
