/*
 * Checks the identity rules of Crypto, FilesCryptoAesGcmEcc and CryptoUtils with freshly generated
 * keys, so each run uses new key material. Each test shows a positive case and then shows that a
 * changed message, a different key or a wrong private key is refused.
 */
package com.telnotia.byteChat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.FilesCryptoAesGcmEcc;
import com.telnotia.byteChat.crypto.data.SIGNATURE;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The identity rules the exchange rests on: signatures, encryption to a key, base64x names. */
public class CryptoRulesTest {
    private final Crypto crypto = new Crypto();

    @Test
    public void signatureHoldsOnlyForItsMessageAndKey() {
        byte[] key = crypto.generateNewPrivateKey();
        byte[] msg = crypto.generateRandom32Bytes();
        SIGNATURE s = crypto.signMessage(msg, key);
        assertArrayEquals("extra carries the signer's public key", crypto.privateToPublic(key), s.extra);
        // Verification needs four things from the SIGNATURE and the test: the signature, the
        // message, the rx value and the signer's public key. A signature therefore proves nothing
        // without the matching message and key.
        assertTrue(crypto.verifyMessage(s.signature, msg, s.rx, s.extra));
        byte[] other = msg.clone();
        // Flipping the lowest bit of the first byte is the smallest change to the message, and it
        // must make verification fail.
        other[0] ^= 1;
        assertFalse(crypto.verifyMessage(s.signature, other, s.rx, s.extra));
        assertFalse(crypto.verifyMessage(s.signature, msg, s.rx, crypto.privateToPublic(crypto.generateNewPrivateKey())));
    }

    @Test
    public void dataEncryptedToAKeyOpensOnlyWithItsPrivateKey() {
        byte[] key = crypto.generateNewPrivateKey();
        byte[] data = "meet at the well".getBytes();
        byte[] sealed = crypto.encrypt3_1(data, crypto.privateToPublic(key));
        assertArrayEquals(data, crypto.decrypt3_1(sealed, key));
        // A private key other than the one the data was sealed to yields null, not garbled bytes.
        assertNull(crypto.decrypt3_1(sealed, crypto.generateNewPrivateKey()));
    }

    @Test
    public void bundleFileEncryptionWorksForBothKeyParities() throws Exception {
        File plain = File.createTempFile("bundle", ".zip");
        Files.write(plain.toPath(), crypto.generateRandom32Bytes());
        // seen[0] and seen[1] record whether a public key starting with byte 2 or byte 3 has come
        // up. Any other first byte would throw an index error at the line that indexes seen.
        boolean[] seen = new boolean[2];
        // Keys are random, so the loop draws up to 40 of them until both parities have appeared.
        // Missing one parity in all 40 draws has a chance of about 2^-39.
        for (int i = 0; i < 40 && !(seen[0] && seen[1]); i++) {
            byte[] key = crypto.generateNewPrivateKey();
            byte[] pub = crypto.privateToPublic(key);
            seen[pub[0] - 2] = true;
            File enc = new File(plain.getPath() + ".enc"), dec = new File(plain.getPath() + ".dec");
            assertTrue(new FilesCryptoAesGcmEcc().encryptFile(plain.getPath(), enc.getPath(), pub));
            assertTrue(new FilesCryptoAesGcmEcc().decryptFile(enc.getPath(), dec.getPath(), key));
            assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(dec.toPath()));
            // Decryption with an unrelated private key must report failure through its false
            // return.
            assertFalse(new FilesCryptoAesGcmEcc().decryptFile(enc.getPath(), dec.getPath(), crypto.generateNewPrivateKey()));
        }
        assertTrue(seen[0] && seen[1]);
    }

    @Test
    public void base64xIsSafeInFileNamesAndRoundTrips() {
        byte[] bytes = new byte[256];
        for (int i = 0; i < 256; i++) bytes[i] = (byte) i;
        String text = CryptoUtils.byteArrayToBase64x(bytes);
        assertTrue(text, text.matches("[A-Za-z0-9_-]+"));
        assertArrayEquals(bytes, CryptoUtils.base64xToByteArray(text));
    }
}
