/*
 * Implements affine point arithmetic on the curve y^2 = x^3 + 7 modulo P, plus ECDSA signing and
 * verification built on it. ECadd and ECdouble are the primitives. ECmultp turns them into scalar
 * multiplication and ECmult fixes its point to G. Signing, verification and ECDivideScaler all
 * reduce to those calls. The only state is the three curve constants, which nothing reassigns, and
 * (0, 0) is returned for a zero scalar and for subtracting points that share an x-coordinate.
 */
package com.telnotia.byteChat.crypto;

import com.telnotia.byteChat.Log.Log;

import java.math.BigInteger;

/**
 * @desc : Elliptic Curve Secp256k1
 * @name : ECK1
 * ECK1 Class provides core EC operations for secp256k1.*/
public class ECK1 {

    private static final String TAG = "ECK1";

    // P: Prime modulus for the finite field
    BigInteger P = new BigInteger("115792089237316195423570985008687907853269984665640564039457584007908834671663");

    // Order: Order of the base point G
    BigInteger Order = new BigInteger("115792089237316195423570985008687907852837564279074904382605163141518161494337");

    // G: Base point (x, y) on the curve
    ECPoint G = new ECPoint(
            new BigInteger("55066263022277343669578718895168534326250603453777594175500187360389116729240"),
            new BigInteger("32670510020758816978083085130507043184471273380659243275938904335757337482424")
    );

    /**
     * Adds two points on the elliptic curve.
     * If the points are equal, performs point doubling instead.
     * @param p1 The first point to add.
     * @param p2 The second point to add.
     * @return The resulting point after addition.
     */
    public ECPoint ECadd(ECPoint p1, ECPoint p2) {
        // Point doubling if p1 equals p2
        if (p1.x.compareTo(p2.x) == 0 && p1.y.compareTo(p2.y) == 0) {
            // Equal points take the tangent formula because p2.x - p1.x would be 0 here. Points
            // with equal x but different y still reach the chord formula, where modInverse of 0
            // throws ArithmeticException.
            return ECdouble(p1);
        }

        // Calculate the slope of the line p1p2
        BigInteger m = p2.y.subtract(p1.y)
                .multiply(p2.x.subtract(p1.x).modInverse(P))
                .mod(P);

        // Calculate the x-coordinate of the resulting point
        BigInteger x = m.multiply(m)
                .subtract(p1.x)
                .subtract(p2.x)
                .mod(P);

        // Calculate the y-coordinate of the resulting point
        BigInteger y = m.multiply(p1.x.subtract(x))
                .subtract(p1.y)
                .mod(P);

        // With m = (y2 - y1)/(x2 - x1), the result is x3 = m^2 - x1 - x2 and y3 = m(x1 - x3) - y1.
        // BigInteger.mod always returns a value in [0, P), so negative intermediates come out
        // normalised.
        return new ECPoint(x, y);
    }

    /**
     * Doubles a point on the elliptic curve.
     * @param p The point to be doubled.
     * @return The resulting point after doubling.
     */
    public ECPoint ECdouble(ECPoint p) {
        // Calculate the slope of the tangent line at p
        BigInteger m = new BigInteger("3")
                .multiply(p.x)
                .multiply(p.x)
                .multiply(new BigInteger("2")
                        .multiply(p.y)
                        .modInverse(P))
                .mod(P);

        // Calculate the x-coordinate of the resulting point
        BigInteger x = m.multiply(m)
                .subtract(p.x.multiply(new BigInteger("2")))
                .mod(P);

        // Calculate the y-coordinate of the resulting point
        BigInteger y = m.multiply(p.x.subtract(x))
                .subtract(p.y)
                .mod(P);

        // The tangent slope 3x^2/(2y) has no linear term because the curve equation checked in
        // isValidPoint is x^3 + 7. A point with y = 0, including (0, 0), makes modInverse throw
        // ArithmeticException.
        return new ECPoint(x, y);
    }

    /**
     * Multiplies the base point G by a scalar d.
     * @param d The scalar to multiply G by.
     * @return The resulting point after multiplication.
     */
    public ECPoint ECmult(BigInteger d) {
        return ECmultp(G, d);
    }

    /**
     * Multiplies a given point by a scalar d.
     * @param p The point to be multiplied.
     * @param d The scalar to multiply p by.
     * @return The resulting point after multiplication.
     */
    public ECPoint ECmultp(ECPoint p, BigInteger d) {
        // Reduce scalar d modulo the order of the curve
        BigInteger s = d.mod(Order);
        ECPoint addend = new ECPoint(p); // Temporary point for addition

        // Handle special cases
        if (s.compareTo(BigInteger.ZERO) == 0) {
            // s = 0
            p = new ECPoint(BigInteger.ZERO, BigInteger.ZERO);
        } else if (s.compareTo(BigInteger.ONE) == 0) {
            // s = 1, return the point itself
            return p;
        } else {
            // General case: use double-and-add algorithm
            BigInteger remainingBits = s.subtract(BigInteger.ONE);

            // p already holds 1·p and addend equals 2^i·p on the i-th pass, so only s - 1 is
            // spread over the bits. For example, s = 6 gives 5 (binary 101): bit 0 adds p to make
            // 2p, addend doubles to 2p and then 4p, and bit 2 adds 4p to make 6p.
            while (remainingBits.compareTo(BigInteger.ZERO) > 0) {
                // If the least significant bit is set, add the point
                if (remainingBits.and(BigInteger.ONE).compareTo(BigInteger.ONE) == 0) {
                    // p and addend coincide when every lower bit of s - 1 was set (for s = 4 both
                    // are 2p after the first pass), and ECadd's equality check sends that case to
                    // ECdouble.
                    p = this.ECadd(p, addend);
                }
                // Shift the remaining bits to the right
                remainingBits = remainingBits.shiftRight(1);
                // Double the temporary point
                addend = this.ECdouble(addend);
            }
            return new ECPoint(p);
        }
        return p;
    }

    /**
     * Divides the point s by the scalar d in the context of elliptic curve operations.
     * @param s The point to be divided.
     * @param d The scalar to divide s by.
     * @return The resulting point after division.
     */
    public ECPoint ECDivideScaler(ECPoint s, BigInteger d) {
        // Multiplies by the inverse of d modulo Order; a d that is a multiple of Order becomes 0,
        // and modInverse then throws ArithmeticException.
        d = d.mod(Order);
        return this.ECmultp(s, d.modInverse(Order));
    }

    /**
     * Signs a message using the ECDSA algorithm.
     * @param messageHash The hash of the message to sign.
     * @param privateKey The private key used for signing.
     * @return An ECSign object containing the signature.
     */
    public ECSign signMessage(BigInteger messageHash, BigInteger privateKey) {
        // Define the range for k
        BigInteger k, sign;
        // k ends in [2^142, Order - 1]: values above Order - 1 are reduced modulo Order - 1, and
        // values below 2^142 are raised by 2^142. This keeps k nonzero modulo Order, so
        // k.modInverse(Order) cannot throw.
        BigInteger rangeStart = BigInteger.ONE.shiftLeft(142); // 2^142
        BigInteger rangeEnd = Order.subtract(BigInteger.ONE); // Order - 1

        // Generate a random k within the range
        k = CryptoUtils.byteArrayToBigInteger(RandomNumberGenerator.generateSecureRandomBytes(32));

        // Adjust k to be within the range
        if (k.compareTo(rangeEnd) > 0) {
            k = k.mod(rangeEnd);
        }
        if (k.compareTo(rangeStart) < 0) {
            k = k.add(rangeStart);
        }

        // Calculate the point kG
        ECPoint kBaseP = this.ECmult(k);

        // Create the ECSign object
        ECSign ecSign = new ECSign();
        // The next line sets sign = (rx·privateKey mod Order + messageHash)·k^-1 mod Order.
        // verifyMessage compares its recomputed x-coordinate with rx exactly as stored here.
        ecSign.rx = kBaseP.x;

        // Calculate the signature
        ecSign.sign = ((kBaseP.x.multiply(privateKey)).mod(Order).add(messageHash)).multiply(k.modInverse(Order)).mod(Order);

        return ecSign;
    }

    /**
     * Verifies an ECDSA signature.
     * @param ecSignature The ECSign object containing the signature to verify.
     * @param messageHash The hash of the message that was signed.
     * @param pubKeyPoint The public key point corresponding to the private key used for signing.
     * @return true if the signature is valid, false otherwise.
     */
    public boolean verifyMessage(ECSign ecSignature, BigInteger messageHash, ECPoint pubKeyPoint) {
        // Calculate u1 and u2
        BigInteger u1 = messageHash.multiply(ecSignature.sign.modInverse(Order)).mod(Order);
        // With w = sign^-1 mod Order, u1 = h·w and u2 = rx·w, so for Q = d·G the sum u1·G + u2·Q
        // equals (h + rx·d)·w·G = k·G. A sign of 0 throws ArithmeticException instead of returning
        // false.
        BigInteger u2 = ecSignature.rx.multiply(ecSignature.sign.modInverse(Order)).mod(Order);

        // Calculate the resulting point
        ECPoint resultPoint = ECadd(ECmult(u1), ECmultp(pubKeyPoint, u2));

        // Compare the x-coordinate of the result with the r value in the signature
        return resultPoint.x.compareTo(ecSignature.rx) == 0;
    }

    /**
     * Subtracts one point from another on the elliptic curve.
     * @param p1 The first point (minuend).
     * @param p2 The second point (subtrahend).
     * @return The resulting point after subtraction.
     */
    public ECPoint ECsubtract(ECPoint p1, ECPoint p2) {
        // The copy lets y be negated without touching the caller's p2. Equal x-coordinates are
        // caught first, so ECadd never receives p1 and -p2 with one x.
        ECPoint p2Negative = new ECPoint(p2);
        if (p1.x.equals(p2Negative.x)) {
            Log.d(TAG,"Invalid point subtraction");
            return new ECPoint(BigInteger.ZERO, BigInteger.ZERO);
        }
        // Negation maps y to P - y; for example, y = 5 gives (2P - 5) mod P = P - 5, and y = 0
        // stays 0.
        p2Negative.y = (P.add(P)).subtract(p2Negative.y).mod(P);

        return ECadd(p1, p2Negative);
    }

    /**
     * Checks if a given point is valid on the elliptic curve.
     * @param _p The point to validate.
     * @return true if the point is valid, false otherwise.
     */
    public boolean isValidPoint(ECPoint _p) {
        BigInteger y1 = _p.x.modPow(BigInteger.valueOf(3), P).add(new BigInteger("7")).mod(P);
        BigInteger y2 = _p.y.modPow(BigInteger.valueOf(2), P).mod(P);
        return y1.equals(y2);
    }

    /**
     * Calculates and returns the Y coordinate(s) for a given X coordinate on the elliptic curve.
     * @param x The X coordinate to calculate the Y coordinate for.
     * @return An array containing two possible Y coordinates.
     */
    public BigInteger[] ECxToy(BigInteger x) {
        BigInteger[] y = new BigInteger[2];
        BigInteger y2 = x.modPow(BigInteger.valueOf(3),P).add(BigInteger.valueOf(7)).mod(P);
        // Raising to (P + 1)/4 gives a square root modulo a prime P ≡ 3 (mod 4) when y2 is a
        // quadratic residue. Otherwise the result squares to something else, which the
        // isValidPoint check below detects.
        y[0] = y2.modPow(P.add(BigInteger.ONE).divideAndRemainder(BigInteger.valueOf(4))[0],P);
        // The second root is P - y[0]. Since P is odd, nonzero roots differ in parity, which lets
        // callers choose between them by a compressed key's low bit.
        y[1] = (P.add(P)).subtract(y[0]).mod(P);
        if (isValidPoint(new ECPoint(x,y[0])) && isValidPoint(new ECPoint(x,y[1])))
        {
            return y;
        }
        else {
            // An x with no curve point returns two zeros instead of throwing, so callers get y = 0
            // with no error signal.
            y[0] = BigInteger.ZERO;
            y[1] = BigInteger.ZERO;
            return y;
        }
    }
}
