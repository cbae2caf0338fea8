/*
 * Builds random strings by picking each character independently from a given set, with preset sets
 * for a mixed printable alphabet and uppercase hex.
 */
package com.telnotia.byteChat.test;

import java.security.SecureRandom;

public class RandomStringGenerator {

    // Define the characters to be included in the random string
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/?><.,;:]}[{|=+-_)(*&^%$#@";
    private static final String hex_chars = "ABCDEF0123456789";
    public static String generateRandomString(int length) {
        return generateRandomStringCh(length, CHARACTERS);
    }
    public static String generateRandomHexString(int length) {
        return generateRandomStringCh(length, hex_chars);
    }

    public static String generateRandomStringCh(int length, String chars) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt gives each index from 0 to length minus one with equal chance, so a
            // character listed twice is twice as likely; an empty set makes nextInt throw, and
            // length 0 returns an empty string.
            int randomIndex = random.nextInt(chars.length());
            sb.append(chars.charAt(randomIndex));
        }
        return sb.toString();
    }


}
