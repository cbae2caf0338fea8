/*
 * Stand-in for the admin server (a server that commands other machines, not rebuilt here). It
 * answers POST /api/v1/genSync on this machine the way GeneralSyncUp reads it: cdata (the sync
 * data, compressed as TextCompressor does), its id, and an ssign made with the server keys whose
 * public halves AdmCryptoKnown.server_pubks holds (private halves: server_prvks.txt beside this
 * file). What it says is set by whoever runs it. See README.md.
 */
package adminstub;

import com.sun.net.httpserver.HttpServer;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.data.SIGNATURE;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.TextCompressor;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class AdminServerStub {
    static final BigInteger ORDER = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);
    static final String KEY_FILE = "stubs/admin-server/server_prvks.txt";

    /**
     * Serves the reply for syncData (the genSync list: mainSwitch, notification, settingUpdate
     * items) on 127.0.0.1:port. With validSign false the ssign is made with a key outside the
     * server's set, so the app must refuse it.
     */
    public static HttpServer start(int port, String syncData, boolean validSign) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/genSync", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            System.out.println("ADMIN: genSync request " + new String(request, StandardCharsets.UTF_8));
            byte[] body;
            try {
                body = reply(syncData, validSign).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
            } catch (Exception e) {
                body = e.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static String reply(String syncData, boolean validSign) throws Exception {
        JSONObject cdata = new JSONObject().put("ts", System.currentTimeMillis()).put("syncName", "genSync")
                .put("syncData", new org.json.JSONArray(syncData));
        JSONObject signed = new JSONObject().put("cdata", TextCompressor.compress(cdata.toString()));
        String id = ChecksumCalculator.calculateChecksumStringBase64x(signed.toString().replace("\\/", "/"), "SHA-256");

        Crypto crypto = new Crypto();
        byte[] extra = crypto.generateRandom32Bytes();
        BigInteger key = BigInteger.ZERO;
        if (validSign) {
            List<String> keys = Files.readAllLines(Paths.get(KEY_FILE));
            for (byte b : extra) key = key.add(new BigInteger(1, CryptoUtils.base64xToByteArray(keys.get(b & 0xff))));
            key = key.mod(ORDER);
        } else {
            key = new BigInteger(1, crypto.generateNewPrivateKey());
        }
        byte[] key32 = new byte[32];
        byte[] raw = key.toByteArray();
        int n = Math.min(32, raw.length);
        System.arraycopy(raw, raw.length - n, key32, 32 - n, n);
        SIGNATURE ssign = crypto.signMessage(CryptoUtils.base64xToByteArray(id), key32);
        ssign.setExtra(extra);
        return signed.put("id", id).put("ssign", new JSONObject(ssign.getJSONString())).toString();
    }

    /** Usage: AdminServerStub PORT SYNC_DATA_FILE [--bad-sign] (the file holds the syncData list). */
    public static void main(String[] args) throws Exception {
        String syncData = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        start(Integer.parseInt(args[0]), syncData, !(args.length > 2 && args[2].equals("--bad-sign")));
        System.out.println("ADMIN: listening on 127.0.0.1:" + args[0]);
    }
}
