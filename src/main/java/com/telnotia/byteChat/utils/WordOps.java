/*
 * Makes a random channel name from two words of a fixed list, joined by an underscore and followed
 * by a two-digit number.
 */
package com.telnotia.byteChat.utils;

public class WordOps {
    private static final String[] WORDS = {"swift", "quiet", "brave", "lucky", "sunny", "cosmic",
            "amber", "river", "falcon", "maple", "echo", "nova", "pixel", "tiger", "orbit", "cedar"};

    /** A name such as "swift_falcon42": two words and a number, as Profile.setChannelName allows. */
    public static String randomChannelName() {
        // The upper bounds are excluded, so indexes run from 0 to 15 and the number from 10 to 99,
        // as in "cedar_echo57"; the two words can be the same.
        return WORDS[RandomNumberUtil.randomNumberBetween(0, WORDS.length)] + "_"
                + WORDS[RandomNumberUtil.randomNumberBetween(0, WORDS.length)]
                + RandomNumberUtil.randomNumberBetween(10, 100);
    }
}
