/*
 * Mutable holder for a point's x and y coordinates, passed between ECK1 and the file cipher; it
 * performs no curve check of its own.
 */
package com.telnotia.byteChat.crypto;

import java.math.BigInteger;

/**
 * @param x The x coordinate of the point.
 * @param y The y coordinate of the point.
 * @desc : Provides a representation of a point on an elliptic curve.
 * This class encapsulates the coordinates of a point using BigInteger for high precision.
 * @desc : Constructs an ECPoint with the specified coordinates.
 * @desc : Copy constructor for creating a new ECPoint from an existing one.
 * @name : ECPoint
 */
public class ECPoint {
    public BigInteger x;
    public BigInteger y;

    public ECPoint() {

    }

    /**
     * Copies the two references only; because BigInteger is immutable, the copy can have a field
     * reassigned, as ECsubtract does with y, without touching the source.
     */
    public ECPoint(ECPoint _point) {
        this.x = _point.x;
        this.y = _point.y;
    }

    public ECPoint(BigInteger _x, BigInteger _y) {
        this.x = _x;
        this.y = _y;
    }
}
