/*
 * Mutable pair holding an ECDSA signature: rx, the x-coordinate of k·G, and sign, the value that
 * signMessage computes and verifyMessage inverts.
 */
package com.telnotia.byteChat.crypto;

import java.math.BigInteger;

/**
 * @param rx The x-coordinate of the point kG
 * @param sign The digital signature value
 * @desc : Constructs an ECSign object with specified values.
 * @desc : Constructs an ECSign object from an existing one.
 * @name : ECSign
 * ECSign Class represents an ECDSA signature.
 */
public class ECSign {
    public BigInteger rx;
    public BigInteger sign;

    public ECSign() {

    }

    public ECSign(ECSign _ECSign) {
        this.rx = _ECSign.rx;
        this.sign = _ECSign.sign;
    }

    /**
     * The second argument is stored in sign, not in rx.
     */
    public ECSign(BigInteger _rx, BigInteger _r) {
        this.rx = _rx;
        this.sign = _r;
    }
}
