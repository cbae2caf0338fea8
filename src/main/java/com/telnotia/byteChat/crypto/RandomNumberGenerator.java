/*
 * Supplies random ints from a SHA1PRNG SecureRandom and builds byte arrays from the bytes that
 * CryptoUtils.intToBytes yields for successive ints. Failure comes back as a value, not an
 * exception: the int method returns 0 when the algorithm is missing, and the byte method turns any
 * 0 int into a null array.
 */
package com.telnotia.byteChat.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * @desc : Secure Random Number Generator
 * This class provides methods to generate secure random integers and bytes using
 * the "SHA1PRNG" algorithm.
 * @desc : Generates a secure random integer using the "SHA1PRNG" algorithm.
 * @desc : Generates a byte array filled with secure random bytes.
 * @name : RandomNumberGenerator
 */
public class RandomNumberGenerator {

    /**
     * Generates a secure random integer.
     * @return A random integer.
     * If the "SHA1PRNG" algorithm is not available, it prints the stack trace
     * and returns 0.
     */
    public static int generateSecureRandomInt() {
        int ret = 0;
        try {
            // A new SecureRandom is obtained on every call; nothing is kept between calls.
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            ret = sr.nextInt();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Generates a byte array of random bytes.
     * @param length The length of the byte array to generate.
     * @return A byte array filled with secure random bytes.
     * If a generated random integer is 0, or no bytes are requested, it returns null.
     */
    public static byte[] generateSecureRandomBytes(int length) {
        byte[] randomBytes = new byte[length];
        int bytesGenerated = 0;

        for (int i = 0; i < length; i++) {
            int randomInt = generateSecureRandomInt();
            // Any 0 int aborts with null, and length 0 also ends in null after skipping the loop.
            if (randomInt == 0) {
                return null; // Failed to generate enough random bytes
            }

            // Convert the random integer to a byte array
            byte[] intBytes = CryptoUtils.intToBytes(randomInt);

            // Copy the relevant bytes from the intBytes to the randomBytes array
            for (int j = 0; j < intBytes.length; j++) {
                randomBytes[bytesGenerated] = intBytes[j];
                // The outer loop counts ints, not bytes, and each int supplies several bytes, so
                // this returns as soon as length bytes are filled. With 4-byte ints, length 32
                // returns after the eighth int.
                if (++bytesGenerated == length) {
                    return randomBytes; // We've generated enough random bytes
                }
            }
        }

        return null; // Failed to generate enough random bytes
    }

}
