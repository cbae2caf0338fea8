/*
 * Tells whether a message is made only of emoji by testing each Unicode code point against fixed
 * ranges; a single letter or digit makes it false, and so does blank text.
 */
package com.telnotia.byteChat.utils;

public class StringUtil {

    /** True for non-empty text made only of emoji (and the joiners and spaces between them). */
    public static boolean isOnlyEmojis(String text) {
        if (text == null || text.trim().isEmpty()) return false;
        return text.codePoints().allMatch(cp -> Character.isWhitespace(cp) || cp == 0x200D || cp == 0xFE0F
                || (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x1F1E6 && cp <= 0x1F1FF));
    }
}
