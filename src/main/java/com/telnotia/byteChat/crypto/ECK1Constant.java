/*
 * initialize8Bytes fills TABLE once using ECK1 point additions, and TABLE stays null until it is
 * called.
 */
package com.telnotia.byteChat.crypto;

import java.math.BigInteger;

/**
 * Precomputed multiples of secp256k1's base point: TABLE[i][j] = j * 256^i * G for the eight low
 * bytes of a scalar (i = 0..7, j = 1..255).
 */
public class ECK1Constant {
    public static ECPoint[][] TABLE;

    public static void initialize8Bytes() {
        ECK1 eck1 = new ECK1();
        ECPoint[][] table = new ECPoint[8][256];
        ECPoint base = eck1.G;
        for (int i = 0; i < 8; i++) {
            table[i][1] = base;
            for (int j = 2; j < 256; j++) table[i][j] = eck1.ECadd(table[i][j - 1], base);
            // table[i][255] + base equals 256 * base, the step to the next byte, so after row 0
            // base is 256G; column 0 of every row stays null.
            base = eck1.ECadd(table[i][255], base);
        }
        TABLE = table;
    }
}
