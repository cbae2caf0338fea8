/*
 * Static wrappers that run strings, byte arrays and Base64 text through Crypto.encrypt3_1 and
 * decrypt3_1. A fresh Crypto is created for every call, so nothing is shared between calls. The
 * string paths turn text into bytes with getBytes() before encrypting and back with new
 * String(byte[]) after decrypting.
 */
package com.telnotia.byteChat.crypto;

import android.util.Base64;

/**
 * @desc : EncryptX Class - Development Utility Class
 * Encrypts and decrypts strings and byte arrays, optionally encoded in Base64.
 * @name : EncryptX
 * */
public class EncryptX {

    // Takes a string and a byte array key to encrypt the string using the EncryptX method
    public static byte[] encryptStr(String lines, byte[] key) {
        Crypto crypto = new Crypto();
        return crypto.encrypt3_1(lines.getBytes(), key);
    }

    // Takes a lines string and key byte array to encrypt the string using EncryptX method and encode the result in Base64
    public static String encrypt2base64(String lines, byte[] key) {
        // Base64.DEFAULT wraps long output with line breaks; decrypt4mbase64 decodes with the same
        // flag.
        return Base64.encodeToString(EncryptX.encryptStr(lines, key), Base64.DEFAULT);
    }

    // Takes a byte array and a byte array key to encrypt the byte array using EncryptX method
    public static byte[] encryptBytes(byte[] bytes, byte[] key) {
        Crypto crypto = new Crypto();
        return crypto.encrypt3_1(bytes, key);
    }

    // This method takes a byte array containing an encrypted string and a byte array key, decrypts the byte array to obtain a string
    public static String decryptStr(byte[] encrypted, byte[] key) {
        Crypto crypto = new Crypto();
        byte[] output = crypto.decrypt3_1(encrypted, key);
        // new String(byte[]) and getBytes() in encryptStr both use the platform default charset,
        // so text round-trips only when both ends share that default.
        return new String(output);
    }

    // This method takes a string that has already been encrypted and Base64-encoded with EncryptX and decrypts it using the decryptStr() method to decode it back to the original string
    public static String decrypt4mbase64(String encrypted, byte[] key) {
        byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
        return decryptStr(encryptedBytes, key);
    }

    // This method takes a byte array and a byte array key, decrypts the byte array, and returns the decrypted byte array
    public static byte[] decryptByte(byte[] encrypted, byte[] key) {
        Crypto crypto = new Crypto();
        return crypto.decrypt3_1(encrypted, key);
    }


}
