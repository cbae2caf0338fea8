/*
 * Each test starts from one genuine bundle made in bundleForPeerR. It changes the unzipped files
 * in one way, calls receive(), and counts rows in the Chats table to see whether message m1 was
 * taken in. The sender's own copy of m1 is deleted during setup, so a row for m1 can only come
 * from the bundle. The handshake tests call the puller and notifier handlers directly, using
 * in-memory writers in place of a socket, and read the protocol line each one would send.
 */
package com.telnotia.byteChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfoDBShim;
import com.telnotia.byteChat.chat.chat3.Chat3NotifierHandlers;
import com.telnotia.byteChat.chat.chat3.Chat3PullerHandlers;
import com.telnotia.byteChat.chat.chat3.Chat3PullerSenders;
import com.telnotia.byteChat.chat.chatDB.ChatDBManager;
import com.telnotia.byteChat.chat.chatDB.ChatDBShim;
import com.telnotia.byteChat.chat.chatFs.Chat3Fs;
import com.telnotia.byteChat.chat.chatFs.ChatFsPostTransferProcessor;
import com.telnotia.byteChat.chat.chatFs.data.CFSC;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.FilesCryptoAesGcmEcc;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.ZipUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

/**
 * A bundle as the receiver gets it: made by Chat3Fs for peer R, encrypted to R's key, decrypted
 * with R's private key, then read by ChatFsPostTransferProcessor. Only a bundle whose ids and
 * signatures hold is taken in.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder under the app's files directory where bundles, their zips and their encrypted
     * zips are kept.
     */
    private File chatTemp;
    private String me;
    /**
     * The name Chat3Fs gave the bundle; its files are metaId.zip.enc, metaId.zip and the folder
     * metaId inside original.
     */
    private String metaId;
    /**
     * The unzipped copy that tests edit; receive() zips it again.
     */
    private File original;
    private String r;
    /**
     * Peer R's private key, used to decrypt the bundle and to sign as R.
     */
    private byte[] rPrivate;
    /**
     * JSON of message m1 from me to R, saved as queued so that Chat3Fs puts it in the bundle.
     */
    private String msg;

    /**
     * Opens its own ChatDBManager and reads its "database" field by reflection to run raw SQL. The
     * count is returned and the manager is closed in finally, even when the query throws.
     */
    private int rows(String sql, String... args) {
        ChatDBManager db = new ChatDBManager(app);
        db.open();
        try (Cursor c = org.robolectric.util.ReflectionHelpers.<android.database.sqlite.SQLiteDatabase>getField(db, "database").rawQuery(sql, args)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    @Before
    public void bundleForPeerR() throws Exception {
        // A full start and stop creates my key pair in Profile and the databases before the setup
        // uses them.
        AppRun.start().stop();
        chatTemp = new File(app.getFilesDir(), "chatTemp");
        Crypto crypto = new Crypto();
        rPrivate = crypto.generateNewPrivateKey();
        // R's public key in the Base64x form that the message JSON uses for receiver and sender.
        r = CryptoUtils.byteArrayToBase64x(crypto.privateToPublic(rPrivate));
        Profile profile = new Profile(app);
        me = profile.getPubKfromStorageB64x();
        msg = "{\"type\":\"text\",\"timestamp\":\"5\",\"receiver\":\"" + r + "\",\"sender\":\"" + me
                + "\",\"message\":\"signed words\",\"files\":{}}";
        new ChatDBShim(app).saveNewChat("m1", "", "", me, r, "5", "", msg, "text", true, "queued");
        // Writes the bundle for R as metaId.zip.enc, encrypted to R's key.
        metaId = new Chat3Fs(app).createChat3FsFile(r, "");
        // Decrypting with R's private key shows the bundle is encrypted for R and gives the plain
        // zip.
        assertTrue(new FilesCryptoAesGcmEcc().decryptFile(new File(chatTemp, metaId + ".zip.enc").getPath(),
                new File(chatTemp, metaId + ".zip").getPath(), rPrivate));
        original = new File(app.getCacheDir(), "original");
        ZipUtil.unzip(new File(chatTemp, metaId + ".zip").getPath(), original.getPath());
        ChatDBManager db = new ChatDBManager(app);
        db.open();
        // Removes the sender's row for m1, so any later row for m1 comes from receiving.
        db.delete("m1");
        db.close();
    }

    /** Zips the (changed) bundle folder and lets the app take it in, as after a transfer. */
    private void receive() {
        // Overwrites the zip with the folder as it now stands, so a test's edits are what gets
        // received.
        ZipUtil.zipFiles(new File(original, metaId).getPath(), new File(chatTemp, metaId + ".zip").getPath());
        // run() is called on the test thread, so the tables are final when it returns.
        new ChatFsPostTransferProcessor(app, metaId + ".zip", "").run();
    }

    private File textFile() throws Exception {
        // meta.json lists the bundle's chat file names under CHATS_META_CHAT_IDS_KEY; the file
        // containing "signed words" is m1's text.
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(original, metaId + "/meta.json").toPath())));
        org.json.JSONArray ids = meta.getJSONArray(CFSC.CHATS_META_CHAT_IDS_KEY);
        for (int i = 0; i < ids.length(); i++) {
            File f = new File(original, metaId + "/" + ids.getString(i));
            if (new String(Files.readAllBytes(f.toPath())).contains("signed words")) return f;
        }
        throw new AssertionError("no text file in the bundle");
    }

    private static JSONObject json(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath())));
    }

    /** Writes the content with its id made anew and a sign over it by the given key. */
    private static void writeSigned(File f, JSONObject content, byte[] signer) throws Exception {
        // The old id and sign are removed first so the new id is the SHA-256 of the content
        // without them.
        content.remove(CFSC.ID);
        content.remove(CFSC.SIGN);
        String id = ChecksumCalculator.calculateChecksumStringBase64x(content.toString(), "SHA-256");
        content.put(CFSC.ID, id);
        // The signature covers the id's bytes, not the content, so a content change needs both the
        // id and the sign made anew.
        content.put(CFSC.SIGN, new JSONObject(new Crypto().signMessage(CryptoUtils.base64xToByteArray(id), signer).getJSONString()));
        Files.write(f.toPath(), content.toString().getBytes());
    }

    /** Peer R's part of the handshake: its key and a signature made with it. */
    private String rAuth() throws Exception {
        // The signature is over fresh random bytes rather than over authMsg; the tests that use
        // this only need a sign made with R's key.
        return new JSONObject().put("pubk", r).put("authMsg", "AAAA").put("channelInfo", new JSONObject())
                .put("sign", new JSONObject(new Crypto().signMessage(new Crypto().generateRandom32Bytes(), rPrivate).getJSONString())).toString();
    }

    @Test
    public void intactBundleIsTakenIn() {
        receive();
        // direction 'incoming' tells the received row apart from the deleted outgoing copy.
        assertEquals(1, rows("SELECT * FROM Chats WHERE msg_id = ? AND direction = 'incoming'", "m1"));
        // Taking in the bundle also stores the sender's channel info under my key, with my
        // profile's channel name.
        assertEquals(new Profile(app).getChannelName(), new ChannelInfoDBShim(app).getChannelInfo(me).getChannelInfo().optString("name"));
    }

    @Test
    public void pullAsksForWhatFollowsTheLastMessageReceivedFromThatPeer() throws Exception {
        // A message received from R at timestamp 7, which the test expects back as the last-sync
        // id.
        new ChatDBShim(app).saveNewChat("fromR", "", "", r, me, "7", "", msg, "text", false, "received");
        StringWriter out = new StringWriter();
        Chat3PullerHandlers puller = new Chat3PullerHandlers(app);
        // R first gives its key and signature; without this step AUTH_RES writes nothing, as the
        // last-but-one test shows.
        puller.handle_CHAT3P_AUTH_REQ(new BufferedWriter(new StringWriter()), rAuth(), "");
        puller.handle_CHAT3P_AUTH_RES(new BufferedWriter(out),
                "{\"pubk\":\"" + r + "\",\"authRes\":{\"validity\":\"valid\",\"role\":\"normal\"}}");
        // The reply is one line, "CHAT3P_LAST_SYNC:" followed by JSON; trim drops the line end.
        String lastSync = out.toString().trim().substring("CHAT3P_LAST_SYNC:".length());
        assertEquals("fromR", new JSONObject(lastSync).getString("last_sync_message_id"));
    }

    @Test
    public void sentBundleIsRemovedAtTheSendersNextStart() throws Exception {
        // A second queued message, m2, for the offer to carry.
        new ChatDBShim(app).saveNewChat("m2", "", "", me, r, "6", "", msg.replace("signed words", "more"), "text", true, "queued");
        StringWriter offer = new StringWriter();
        // Writes "CHAT3P_FS_SYNC:" followed by meta JSON naming the bundle file in chatTemp.
        new Chat3PullerSenders(app).sender_CHAT3P_FS_SYNC(new BufferedWriter(offer), r, "");
        String meta = offer.toString().trim().substring("CHAT3P_FS_SYNC:".length());
        File bundle = new File(chatTemp, new JSONObject(meta).getString("filename"));
        // A restart between the offer and the send; the test expects the bundle to stay.
        AppRun.start().stop();
        assertTrue("a bundle offered but not yet sent stays", bundle.exists());
        Chat3PullerHandlers server = new Chat3PullerHandlers(app);
        server.handle_CHAT3P_AUTH(new BufferedWriter(new StringWriter()), rAuth(), "");
        // R authenticates and then asks for the file. After the send into the in-memory stream,
        // the next start is expected to delete the bundle.
        server.handle_CHAT3P_FS_SYNC_SEND(new ByteArrayOutputStream(), meta);
        AppRun.start().stop();
        assertFalse(bundle.exists());
    }

    @Test
    public void bundleWithChangedTextIsRefused() throws Exception {
        File text = textFile();
        // The text changes while its id and sign stay as they were.
        Files.write(text.toPath(), new String(Files.readAllBytes(text.toPath())).replace("signed words", "forged words").getBytes());
        receive();
        assertEquals(0, rows("SELECT * FROM Chats WHERE msg_id = ?", "m1"));
    }

    @Test
    public void bundleWithWrongSignatureIsRefused() throws Exception {
        File text = textFile();
        JSONObject content = new JSONObject(new String(Files.readAllBytes(text.toPath())));
        JSONObject sign = content.getJSONObject(CFSC.SIGN);
        // Only the signature value is replaced, with 32 random bytes; the id still matches the
        // content.
        sign.put("signature", CryptoUtils.byteArrayToBase64x(new Crypto().generateRandom32Bytes()));
        Files.write(text.toPath(), content.toString().getBytes());
        receive();
        assertEquals(0, rows("SELECT * FROM Chats WHERE msg_id = ?", "m1"));
    }

    @Test
    public void bundleWithChangedMetaIsRefused() throws Exception {
        File meta = new File(original, metaId + "/meta.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(meta.toPath())));
        // An extra name in the list changes meta.json without a new id or sign.
        json.getJSONArray(CFSC.CHATS_META_CHAT_IDS_KEY).put("extra_file");
        Files.write(meta.toPath(), json.toString().getBytes());
        receive();
        assertEquals(0, rows("SELECT * FROM Chats WHERE msg_id = ?", "m1"));
    }

    @Test
    public void peerThatProvedNoKeyGetsNoBundleAndNoQueuedIds() throws Exception {
        File bundle = new File(chatTemp, metaId + ".zip.enc");
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // No authentication came before this request, and the test expects nothing to be sent.
        new Chat3PullerHandlers(app).handle_CHAT3P_FS_SYNC_SEND(sent,
                new JSONObject().put("filename", bundle.getName()).put("filesize", bundle.length()).put("filehash", "").toString());
        assertEquals(0, sent.size());
        // The same claim that gets a reply in the pull test, here without R's proof; the test
        // expects both handlers to write nothing.
        String claim = "{\"pubk\":\"" + r + "\",\"authRes\":{\"validity\":\"valid\",\"role\":\"normal\"}}";
        StringWriter out = new StringWriter();
        new Chat3PullerHandlers(app).handle_CHAT3P_AUTH_RES(new BufferedWriter(out), claim);
        new Chat3NotifierHandlers(app).handle_CHAT3N_AUTH_RES(new BufferedWriter(out), claim);
        assertEquals("", out.toString());
    }

    @Test
    public void signsNotOfTheSenderOrNotOverTheIdAreRefused() throws Exception {
        File text = textFile();
        // The untouched bytes are kept to restore the text for the third case.
        byte[] intact = Files.readAllBytes(text.toPath());
        // Parsed before the first rewrite, so the second case starts from the original content.
        JSONObject content = json(text);
        // Case one: the id and sign are correct, but they were made with R's key while the text's
        // sender is me.
        writeSigned(text, json(text), rPrivate);
        receive();
        assertEquals("text signed by a key not its sender's", 0, rows("SELECT * FROM Chats WHERE msg_id = ?", "m1"));

        // Case two: signed with my key, but the first text names R as its sender.
        content.getJSONArray(CFSC.CHAT_TEXTS).getJSONObject(0).put(CFSC.CHAT_TEXT_SENDER_PUBK, r);
        writeSigned(text, content, new Profile(app).getPrivateFromStorage());
        receive();
        assertEquals("message naming a sender other than the signer", 0, rows("SELECT * FROM Chats WHERE msg_id = ?", "m1"));

        File meta = new File(original, metaId + "/meta.json");
        JSONObject metaJson = json(meta);
        // Case three: the text is restored, and meta.json gets a sign made with my key over random
        // bytes instead of over its id.
        Files.write(text.toPath(), intact);
        metaJson.put(CFSC.SIGN, new JSONObject(new Profile(app).signMessage(new Crypto().generateRandom32Bytes()).getJSONString()));
        Files.write(meta.toPath(), metaJson.toString().getBytes());
        receive();
        assertEquals("meta signed over something else", 0, rows("SELECT * FROM Chats WHERE msg_id = ?", "m1"));
    }
}
