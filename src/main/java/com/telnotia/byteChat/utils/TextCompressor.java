/*
 * Converts text to and from gzip-compressed bytes in Base64 form, so it can travel as a plain
 * string; compress and decompress are exact inverses.
 */
package com.telnotia.byteChat.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Text packed as Base64 of its gzipped UTF-8 bytes, such as the admin server's cdata. */
public class TextCompressor {

    public static String compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static String decompress(String compressed) throws IOException {
        // Bad Base64 throws IllegalArgumentException from the decoder; valid Base64 that is not
        // gzip data fails with an IOException.
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(compressed)))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
