/*
 * Random numbers from ThreadLocalRandom: plain ranges, numbers with a fixed count of digits, and
 * an index picked by weight.
 */
package com.telnotia.byteChat.utils;

import java.util.concurrent.ThreadLocalRandom;

public class RandomNumberUtil {

    /** A number from min (included) to max (excluded). */
    public static int randomNumberBetween(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max);
    }

    public static long randomNumberBetweenL(long min, long max) {
        return ThreadLocalRandom.current().nextLong(min, max);
    }

    /** A number with exactly n digits (n from 1 to 18). */
    public static long randomNumberNdigit(int n) {
        // n of 1 allows 0 to 9; n of 3 gives 100 to 999, since the upper bound is excluded.
        long low = n == 1 ? 0 : (long) Math.pow(10, n - 1);
        return ThreadLocalRandom.current().nextLong(low, (long) Math.pow(10, n));
    }

    /** An index of weights[0..count-1], each drawn in proportion to its weight. */
    public static int weightedRandomNumber(long[] weights, int count) {
        long total = 0;
        for (int i = 0; i < count; i++) total += weights[i];
        // r is uniform in 0 to total-1, and each weight takes its share: weights {1,3} send r 0 to
        // index 0 and r 1 to 3 to index 1. total must be positive, or nextLong throws.
        long r = ThreadLocalRandom.current().nextLong(total);
        for (int i = 0; i < count; i++) {
            r -= weights[i];
            if (r < 0) return i;
        }
        return count - 1;
    }
}
