/*
 * Encrypts a file for the holder of a secp256k1 key pair and decrypts it, keying AES-GCM from an
 * elliptic-curve shared point. encryptFile multiplies the recipient's decompressed public point by
 * a random ephemeral scalar. decryptFile reaches the same point by multiplying the stored
 * ephemeral public point by the recipient's private scalar, and both turn its x-coordinate into a
 * 32-byte AES key the same way. The output is a 33-byte header holding the ephemeral public key,
 * then one record per input read: a 12-byte IV, a 4-byte big-endian length and the ciphertext with
 * its 16-byte tag.
 */
package com.telnotia.byteChat.crypto;

import com.google.common.primitives.Bytes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @desc : AES-GCM File Encryption Utility
 * Steps for Encryption:
 * 1. Generate an ephemeral key pair and copy its public key into the file's metadata section
 * 2. Use the ephemeral private key and the destination's public key to compute the shared secret via ECC
 * 3. Use AES-GCM with the derived key to encrypt the file data in chunks
 * 4. Store the encrypted chunks in the output file along with IVs and chunk lengths
 * */
public class FilesCryptoAesGcmEcc {

    // Constants for encryption parameters
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final int DEFAULT_CHUNK_SIZE = 4 * 1024 * 1024; // 4MB
    private static final int META_SIZE = 33; // 33 bytes for metadata
    private static final int KEY_SIZE = 32; // 256-bit key
    private static final int IV_SIZE = 12;  // 96-bit IV for GCM
    private static final int TAG_SIZE = 128; // 128-bit GCM tag

    // Elliptic Curve Cryptography and Crypto utility instances
    ECK1 eck1 = new ECK1();
    Crypto crypto = new Crypto();

    /**
     * Encrypts a file using AES-GCM with an ECC public key for key derivation.
     * @param inputFilePath File path to encrypt.
     * @param outputFilePath Path where the encrypted file will be saved.
     * @param dstPubKey Encoded public key for encryption.
     * @return true if encryption is successful, false otherwise.
     */
    public boolean encryptFile(String inputFilePath, String outputFilePath, byte[] dstPubKey) { // dstPubKey is a 33 bytes compressed public key

        try {
            // Convert dstPubkey to BigInteger and decode point
            byte[] dstPubKeyXBytes = Arrays.copyOfRange(dstPubKey, 1, 33);
            byte[] dstPubKeyFirstByte = Arrays.copyOfRange(dstPubKey, 0, 1);
            BigInteger dstPubKeyX = new BigInteger(1, dstPubKeyXBytes);
            BigInteger fixValue = new BigInteger(1, dstPubKeyFirstByte);
            BigInteger[] dstPubKeyY2 = eck1.ECxToy(dstPubKeyX);
            BigInteger dstPubKeyY = dstPubKeyY2[0];
            // For example, prefix 0x03 (bit 0 set) with an even y[0] takes y[1] = P - y[0], which
            // is odd; an x off the curve yields the point (x, 0).
            if (fixValue.testBit(0) != dstPubKeyY.testBit(0)) {
                dstPubKeyY = dstPubKeyY2[1];
            }
            ECPoint dstPubKeyPoint = new ECPoint(dstPubKeyX, dstPubKeyY);

            // Generate secret key
            byte[] ephemeralPrivateKey = crypto.generateRandom32Bytes();
            BigInteger ephemeralPrivate = new BigInteger(1, ephemeralPrivateKey);
            byte[] ephemeralPublicKey = crypto.privateToPublic(ephemeralPrivateKey);
            // decryptFile reads only bit 0 of this byte, and 0x00 shares that bit with 0x02, so
            // the even root is still chosen.
            if (ephemeralPublicKey[0] == 0x02){
                ephemeralPublicKey[0] = 0x00;
            }
            // decryptFile recomputes this point as d·E from the header, which equals e·Q when Q =
            // d·G and E = e·G.
            ECPoint curKey = eck1.ECmultp(dstPubKeyPoint, ephemeralPrivate);

            // Prepare metadata (ephemeral public key)
            byte[] metaBytes = new byte[0];
            metaBytes = Bytes.concat(metaBytes, ephemeralPublicKey);

            // Derive AES key from shared secret
            byte[] tmpBuf = CryptoUtils.base64xToByteArray(CryptoUtils.bigIntegerToBase64x(curKey.x));
            byte[] secretKey = new byte[32];
            // Fits the x-coordinate bytes to exactly 32. A longer array keeps its last 32 (33
            // bytes drop the first), and a shorter one is right-aligned after leading zeros (31
            // bytes become 0x00 followed by those bytes). decryptFile must fit them identically,
            // or every chunk fails authentication.
            if (tmpBuf.length > 32) {
                System.arraycopy(tmpBuf, tmpBuf.length - 32, secretKey, 0, 32);
            } else {
                System.arraycopy(tmpBuf, 0, secretKey, 32 - tmpBuf.length, tmpBuf.length);
            }

            // Validate metadata size
            if (metaBytes.length != META_SIZE) {
                throw new IllegalArgumentException("metaBytes must be " + META_SIZE + " bytes");
            }

            // Initialize AES-GCM cipher
            SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
            // One SecureRandom supplies a fresh random 12-byte IV for every chunk encrypted under
            // this key.
            SecureRandom random = new SecureRandom();

            try (FileInputStream fis = new FileInputStream(new File(inputFilePath));
                 BufferedInputStream bis = new BufferedInputStream(fis);
                 FileOutputStream fos = new FileOutputStream(new File(outputFilePath));
                 BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                // Write metadata to the output file
                fos.write(metaBytes);

                // The header went straight to fos before anything entered bos's buffer, so it
                // precedes the records in the file.
                byte[] buffer = new byte[DEFAULT_CHUNK_SIZE];
                int bytesRead;

                // Encrypt file in chunks
                while ((bytesRead = bis.read(buffer)) != -1) {
                    byte[] iv = new byte[IV_SIZE];
                    random.nextBytes(iv);
                    Cipher cipher = Cipher.getInstance(AES_MODE);
                    GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_SIZE, iv);
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec);

                    // read may return less than a full buffer before the end, so records vary in
                    // size. Each ciphertext is bytesRead + 16 bytes; for example, a full 4 MB read
                    // gives 4,194,320.
                    byte[] encryptedData = cipher.doFinal(buffer, 0, bytesRead);

                    // Write IV, encrypted data length, and data to the output file
                    bos.write(iv);
                    // ByteBuffer writes big-endian by default, matching getInt on the reading
                    // side.
                    bos.write(ByteBuffer.allocate(4).putInt(encryptedData.length).array());
                    bos.write(encryptedData);
                }

                bos.flush();
                return true;
            }
        } catch (Exception e) {
            // Every failure becomes false, and an output file already created stays on disk.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decrypts a file using AES-GCM with an ECC private key for key derivation.
     * @param inputFilePath Path to the encrypted file.
     * @param outputFilePath Path where decrypted file will be saved.
     * @param srcPrivateKey Encoded private key for decryption.
     * @return true if decryption is successful, false otherwise.
     */
    public boolean decryptFile(String inputFilePath, String outputFilePath, byte[] srcPrivateKey) {

        // The output file is created before the header is checked, so a failed decryption can
        // leave a partial file.
        try (FileInputStream fis = new FileInputStream(new File(inputFilePath));
             BufferedInputStream bis = new BufferedInputStream(fis);
             FileOutputStream fos = new FileOutputStream(outputFilePath);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {

            // Read metadata to extract the ephemeral public key
            byte[] metaBytes = new byte[META_SIZE];
            if (bis.read(metaBytes) != META_SIZE) {
                throw new IllegalArgumentException("Missing metadata");
            }
            byte[] srcPubKeyXBytes = Arrays.copyOfRange(metaBytes, 1, 33);
            byte[] srcPubKeyFirstByte = Arrays.copyOfRange(metaBytes, 0, 1);
            BigInteger srcPubKeyX = new BigInteger(1, srcPubKeyXBytes);
            BigInteger fixValue = new BigInteger(1, srcPubKeyFirstByte);
            BigInteger[] srcPubKeyY2 = eck1.ECxToy(srcPubKeyX);
            BigInteger srcPubKeyY = srcPubKeyY2[0];
            if (fixValue.testBit(0) != srcPubKeyY.testBit(0)) {
                srcPubKeyY = srcPubKeyY2[1];
            }
            ECPoint srcPubKeyPoint = new ECPoint(srcPubKeyX, srcPubKeyY);

            // Compute shared secret key
            ECPoint curKey = eck1.ECmultp(srcPubKeyPoint, new BigInteger(1, srcPrivateKey));

            // Derive AES key from shared secret
            byte[] tmpBuf = CryptoUtils.base64xToByteArray(CryptoUtils.bigIntegerToBase64x(curKey.x));
            byte[] secretKey = new byte[32];
            if (tmpBuf.length > 32) {
                System.arraycopy(tmpBuf, tmpBuf.length - 32, secretKey, 0, 32);
            } else {
                System.arraycopy(tmpBuf, 0, secretKey, 32 - tmpBuf.length, tmpBuf.length);
            }

            // Initialize AES-GCM cipher for decryption
            SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
            byte[] iv = new byte[IV_SIZE];
            byte[] lenBytes = new byte[4];

            // Decrypt file in chunks
            while (true) {
                // End of file is accepted only at a record boundary; a partial IV, length or body
                // throws.
                int ivBytesRead = bis.read(iv);
                if (ivBytesRead == -1) {
                    break; // End of file
                }
                if (ivBytesRead != IV_SIZE) {
                    throw new IllegalArgumentException("Invalid file format (IV truncated)");
                }

                int lenBytesRead = bis.read(lenBytes);
                if (lenBytesRead != 4) {
                    throw new IllegalArgumentException("Invalid file format (length truncated)");
                }

                // Rejecting zero, negative and oversized lengths before allocating cipherChunk
                // stops a corrupt field from requesting a huge array. The largest length accepted
                // is 4,194,320 (bytes 00 40 00 10).
                int chunkLen = ByteBuffer.wrap(lenBytes).getInt();
                // no chunk is longer than a whole plain chunk with its tag
                if (chunkLen <= 0 || chunkLen > DEFAULT_CHUNK_SIZE + TAG_SIZE / 8) {
                    throw new IllegalArgumentException("Invalid cipher chunk length: " + chunkLen);
                }

                byte[] cipherChunk = new byte[chunkLen];
                int offset = 0;
                int bytesReadThisTime;

                // Read the cipher chunk
                while (offset < chunkLen) {
                    bytesReadThisTime = bis.read(cipherChunk, offset, chunkLen - offset);
                    if (bytesReadThisTime == -1) {
                        throw new IllegalArgumentException("Invalid file format (ciphertext truncated)");
                    }
                    offset += bytesReadThisTime;
                }

                Cipher cipher = Cipher.getInstance(AES_MODE);
                GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_SIZE, iv);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
                // doFinal checks the tag before returning plaintext. A wrong key or altered chunk
                // throws AEADBadTagException, so that chunk is never written, though earlier
                // chunks already are.
                byte[] decryptedData = cipher.doFinal(cipherChunk);
                if (decryptedData != null && decryptedData.length > 0) {
                    bos.write(decryptedData);
                }
            }
            bos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
