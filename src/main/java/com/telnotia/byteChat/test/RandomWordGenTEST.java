/*
 * Builds filler text of random lowercase words for testing, drawing each word's length from an
 * inclusive range.
 */
package com.telnotia.byteChat.test;

/** Random text for the test page. */
public class RandomWordGenTEST {
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";

    /** words random words of minLen to maxLen letters, separated by spaces. */
    public static String generateRandomString(int words, int minLen, int maxLen) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words; i++) {
            if (i > 0) sb.append(' ');
            // nextInt(maxLen - minLen + 1) gives 0 to maxLen-minLen, so minLen 3 and maxLen 5 give
            // lengths 3 to 5; maxLen below minLen makes the bound zero or less, and nextInt
            // throws.
            int len = minLen + new java.util.Random().nextInt(maxLen - minLen + 1);
            sb.append(RandomStringGenerator.generateRandomStringCh(len, LETTERS));
        }
        return sb.toString();
    }
}
