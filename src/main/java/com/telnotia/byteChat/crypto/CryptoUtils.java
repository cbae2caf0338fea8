/*
 * Stateless static helpers that turn keys and numbers into strings and back.
 */
package com.telnotia.byteChat.crypto;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * Conversions between bytes, numbers and text. "base64x" is URL-safe Base64 without padding
 * (A-Z a-z 0-9 - _), so its strings can name files and folders.
 */
public class CryptoUtils {

    public static String byteArrayToBase64x(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static byte[] base64xToByteArray(String base64x) {
        // Surrounding whitespace is trimmed first, and characters outside the URL-safe alphabet
        // make the decoder throw IllegalArgumentException.
        return Base64.getUrlDecoder().decode(base64x.trim());
    }

    public static BigInteger byteArrayToBigInteger(byte[] bytes) {
        return new BigInteger(1, bytes);
    }

    public static String bigIntegerToBase64x(BigInteger value) {
        // toByteArray is two's complement, so a value with its top bit set gains a leading zero
        // byte, and byteArrayToBigInteger reads it back as the same number.
        return byteArrayToBase64x(value.toByteArray());
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lower-case hex digits, negative bytes included, so (byte) -1 gives
        // "ff".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static byte[] intToBytes(int value) {
        // The bytes are big-endian, so 258 gives 00 00 01 02.
        return ByteBuffer.allocate(4).putInt(value).array();
    }
}
