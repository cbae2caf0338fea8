/*
 * Computes a SHA-1 digest of a byte array through MessageDigest, returning null rather than
 * throwing if the runtime lacks the algorithm.
 */
package com.telnotia.byteChat.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @desc : Cryptographic Hash Functions
 * This class provides methods to compute hash values using the SHA-1 algorithm.
 * @name : Hash
 */
public class Hash {

    /**
     * Computes the SHA-1 hash value of the input data.
     * @param input The input data to hash.
     * @return The hash value as a byte array.
     * If the SHA-1 algorithm is not available, it returns null.
     */
    private static byte[] sha1(byte[] input) {
        byte[] b = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // digest hashes the whole array in one call, and a SHA-1 result is always 20 bytes.
            b = md.digest(input);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return b;
    }
}
