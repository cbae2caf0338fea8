/*
 * Computes message digests with java.security.MessageDigest and renders them through CryptoUtils
 * as hex or Base64x text. Text is hashed as its UTF-8 bytes, and files are streamed so their size
 * does not bound memory.
 */
package com.telnotia.byteChat.utils;

import com.telnotia.byteChat.crypto.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digests (algorithm by name, such as "SHA-256") of text and files. */
public class ChecksumCalculator {

    public static byte[] calculateChecksumString(String text, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked IllegalArgumentException here, while
            // the file method throws the checked NoSuchAlgorithmException instead.
            throw new IllegalArgumentException(e);
        }
    }

    public static String calculateChecksumStringBase64x(String text, String algorithm) {
        return CryptoUtils.byteArrayToBase64x(calculateChecksumString(text, algorithm));
    }

    public static String calculateChecksumStringHex(String text, String algorithm) {
        return CryptoUtils.byteArrayToHexString(calculateChecksumString(text, algorithm));
    }

    public static String calculateChecksumFileBase64x(File file, String algorithm) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        return CryptoUtils.byteArrayToBase64x(digest.digest());
    }
}
