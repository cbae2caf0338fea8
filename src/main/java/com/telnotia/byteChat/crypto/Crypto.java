/*
 * Builds on ECK1's curve arithmetic, converting keys, signatures and points between byte arrays
 * and BigInteger, with points carried as 33-byte compressed forms through pointToBytes and
 * bytesToPoint. encrypt3_1 and decrypt3_1 derive an AES-GCM key from a point shared through an
 * ephemeral key pair, and the file forms wrap them around whole-file reads and writes. Bytes are
 * always read as unsigned numbers, and fixed-width output goes through toBytes32.
 */
package com.telnotia.byteChat.crypto;

import com.telnotia.byteChat.crypto.data.SIGNATURE;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys, signatures and encryption on secp256k1 (ECK1). A private key is 32 bytes; a public key is
 * the 33-byte compressed point: 0x02 or 0x03 (the parity of y), then x.
 */
public class Crypto {
    /**
     * The nonce is 12 bytes, the usual length for GCM.
     */
    private static final int IV_SIZE = 12;
    private final ECK1 eck1 = new ECK1();

    public byte[] generateRandom32Bytes() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** A random private key in [1, order - 1]. */
    public byte[] generateNewPrivateKey() {
        // Values outside [1, order - 1] are discarded and redrawn rather than reduced, so every
        // key in range is equally likely.
        while (true) {
            byte[] key = generateRandom32Bytes();
            BigInteger k = new BigInteger(1, key);
            if (k.signum() > 0 && k.compareTo(eck1.Order) < 0) return key;
        }
    }

    public byte[] privateToPublic(byte[] privateKey) {
        return pointToBytes(eck1.ECmult(new BigInteger(1, privateKey)));
    }

    public ECPoint pubKToEcPoint(String pubkBase64x) {
        return bytesToPoint(CryptoUtils.base64xToByteArray(pubkBase64x));
    }

    /** The base64x compressed form of the point; "" for no point. */
    public String pubkECPointToStr(ECPoint point) {
        if (point == null) return "";
        return CryptoUtils.byteArrayToBase64x(pointToBytes(point));
    }

    /** Signs msg (a hash) with the private key; extra holds the signer's public key. */
    public SIGNATURE signMessage(byte[] msg, byte[] privateKey) {
        ECSign sign = eck1.signMessage(new BigInteger(1, msg), new BigInteger(1, privateKey));
        // toByteArray may add a leading zero byte for the sign; verifyMessage reads these arrays
        // back as unsigned, so that byte does no harm.
        return new SIGNATURE(msg, sign.sign.toByteArray(), sign.rx.toByteArray(), privateToPublic(privateKey));
    }

    public boolean verifyMessage(byte[] signature, byte[] msg, byte[] rx, byte[] publicKey) {
        try {
            ECSign sign = new ECSign(new BigInteger(1, rx), new BigInteger(1, signature));
            return eck1.verifyMessage(sign, new BigInteger(1, msg), bytesToPoint(publicKey));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** 32 bytes that are the x of a point on the curve, found from the given bytes upwards. */
    public byte[] createValidMsg(byte[] seed) {
        // The seed is reduced modulo P and stepped up by one, wrapping at P, until ECxToy gives a
        // nonzero first value; that x is then returned as 32 bytes.
        BigInteger x = new BigInteger(1, seed).mod(eck1.P);
        while (eck1.ECxToy(x)[0].signum() == 0) x = x.add(BigInteger.ONE).mod(eck1.P);
        return toBytes32(x);
    }

    /**
     * Encrypts to a public key: an ephemeral key pair, AES-256-GCM under SHA-256 of the shared
     * point's x. Output: ephemeral public key (33) | IV (12) | cipher text with tag.
     */
    public byte[] encrypt3_1(byte[] data, byte[] publicKey) {
        try {
            byte[] ephemeral = generateNewPrivateKey();
            // A fresh ephemeral key and IV on every call mean that two encryptions of the same
            // data to the same key give different output.
            ECPoint shared = eck1.ECmultp(bytesToPoint(publicKey), new BigInteger(1, ephemeral));
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            byte[] cipherText = aes(Cipher.ENCRYPT_MODE, shared, iv, data);
            // The output is 61 bytes longer than the data: 33 for the ephemeral key, 12 for the IV
            // and GCM's 16-byte tag, so 100 bytes in give 161 out.
            byte[] out = new byte[33 + IV_SIZE + cipherText.length];
            System.arraycopy(privateToPublic(ephemeral), 0, out, 0, 33);
            System.arraycopy(iv, 0, out, 33, IV_SIZE);
            System.arraycopy(cipherText, 0, out, 33 + IV_SIZE, cipherText.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    /** Reverses encrypt3_1 with the matching private key; null when the data does not decrypt. */
    public byte[] decrypt3_1(byte[] encrypted, byte[] privateKey) {
        try {
            ECPoint ephemeral = bytesToPoint(Arrays.copyOfRange(encrypted, 0, 33));
            // The ephemeral public key with the private key yields the same shared point that
            // encrypt3_1 got from the public key with the ephemeral private key, so aes derives
            // the same key.
            ECPoint shared = eck1.ECmultp(ephemeral, new BigInteger(1, privateKey));
            byte[] iv = Arrays.copyOfRange(encrypted, 33, 33 + IV_SIZE);
            return aes(Cipher.DECRYPT_MODE, shared, iv, Arrays.copyOfRange(encrypted, 33 + IV_SIZE, encrypted.length));
        } catch (Exception e) {
            return null;
        }
    }

    /** encrypt3_1 of a whole file; false when it cannot be read or written. */
    public boolean encryptFile3_1(String inputPath, String outputPath, byte[] publicKey) {
        try {
            Files.write(Paths.get(outputPath), encrypt3_1(Files.readAllBytes(Paths.get(inputPath)), publicKey));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean decryptFile3_1(String inputPath, String outputPath, byte[] privateKey) {
        try {
            byte[] plain = decrypt3_1(Files.readAllBytes(Paths.get(inputPath)), privateKey);
            // No output file is written when the data does not decrypt.
            if (plain == null) return false;
            Files.write(Paths.get(outputPath), plain);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private byte[] aes(int mode, ECPoint shared, byte[] iv, byte[] data) throws Exception {
        // Hashing the 32-byte x of the shared point gives the 256-bit AES key; y is not used.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(toBytes32(shared.x));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }

    private byte[] pointToBytes(ECPoint point) {
        byte[] out = new byte[33];
        // The prefix keeps only y's low bit, which bytesToPoint uses to choose between the two y
        // values for x.
        out[0] = (byte) (point.y.testBit(0) ? 0x03 : 0x02);
        System.arraycopy(toBytes32(point.x), 0, out, 1, 32);
        return out;
    }

    private ECPoint bytesToPoint(byte[] compressed) {
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(compressed, 1, 33));
        BigInteger[] ys = eck1.ECxToy(x);
        // Of the two values ECxToy returns, the one whose low bit matches the prefix's low bit is
        // taken, so 0x02 picks the even one and 0x03 the odd one; only bytes 0 to 32 are read.
        BigInteger y = ys[0].testBit(0) == ((compressed[0] & 1) == 1) ? ys[0] : ys[1];
        return new ECPoint(x, y);
    }

    private static byte[] toBytes32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(32, raw.length);
        // Copies up to the last 32 bytes, right-aligned: the leading sign byte of a 33-byte array
        // is dropped, and a 31-byte value gets one zero byte in front.
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }
}
