/*
 * Drives one of two app instances through a connection and a message exchange, and coordinates
 * with its twin only through files in the shared folder. Each phone publishes its public key with
 * mark and waits for the other's with await. It then makes the other phone come in range through
 * P2pRadio and waits until the app has accepted that peer and stored its address. The client sends
 * two texts; the owner checks that they arrive, that receive and seen times return, and that the
 * second bundle does not repeat the first. The phones advance step by step by waiting on each
 * other's marks.
 */
package com.telnotia.byteChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfoDBShim;
import com.telnotia.byteChat.chat.chatDB.ChatDBManager;
import com.telnotia.byteChat.db.DBinitializer;
import com.telnotia.byteChat.db.directDeviceDB.DirectDeviceDBShim;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.wifiDirect.DirectDeviceSorter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

/**
 * One phone of the two-phone run (TwoPhonesTest starts one per network namespace). The run is
 * the phone's user and its Wi-Fi Direct radio: it starts the app, lists the other phone as in
 * range, forms the group once the app asks to connect to it, and, on phone B, writes to A twice.
 * System properties: phone.role (owner or client), phone.ownerIp, phone.dir (a folder both phones
 * see, for their public keys and progress marks).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneRun {
    static final String TEXT = "hello A, this is B";
    static final String SECOND = "and one more";
    private final Application app = RuntimeEnvironment.getApplication();
    private final String role = System.getProperty("phone.role", "");
    /**
     * Both phones must be given the same folder, since all marks are files inside it.
     */
    private final File dir = new File(System.getProperty("phone.dir", "target/two-phones"));
    private AppRun run;

    /**
     * Marks are named after this phone's role: as client, mark("pubk", key) writes client.pubk,
     * which the owner awaits.
     */
    private void mark(String name, String content) throws Exception {
        Files.write(new File(dir, role + "." + name).toPath(), content.getBytes());
    }

    private String await(String fileName) throws Exception {
        File f = new File(dir, fileName);
        // The test fails if the file has not appeared within the 120_000 limit given to run.until.
        assertTrue("waited for " + fileName, run.until(f::exists, 120_000));
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * The radio lists the other phone as in range; the group forms once this phone's app asks to
     * connect to it. Returns the other phone's id in the direct-device table.
     */
    private String otherPhoneInRange(boolean isOwner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isOwner;
        info.groupOwnerAddress = InetAddress.getByName(System.getProperty("phone.ownerIp"));
        // The group must be set before the peer is listed, because P2pRadio forms it only if it is
        // present when the app calls connect.
        P2pRadio.group = info;
        WifiP2pDevice other = P2pRadio.phone(isOwner ? "B" : "A", isOwner ? "02:00:00:00:00:0b" : "02:00:00:00:00:0a");
        P2pRadio.inRange(other);
        // Computes the id that the direct-device table uses for this name and address, with an
        // empty third argument, so the caller can look up that row.
        return new DirectDeviceSorter(app).create_device_id(other.deviceName, other.deviceAddress, "");
    }

    /** All the files of the received bundle (a folder in chatTemp) that carries text, as text. */
    private String bundleWith(String text) throws Exception {
        // Each folder under chatTemp is one bundle. All its files are joined and searched for the
        // text, and the first bundle that contains it is returned.
        for (File bundle : new File(app.getFilesDir(), "chatTemp").listFiles(File::isDirectory)) {
            StringBuilder all = new StringBuilder();
            try {
                for (File f : bundle.listFiles(File::isFile)) all.append(new String(Files.readAllBytes(f.toPath())));
            } catch (NoSuchFileException | NullPointerException gone) {
                continue; // an outgoing bundle that this phone's Chat3Fs zipped and removed while it was read
            }
            if (all.indexOf(text) >= 0) return all.toString();
        }
        throw new AssertionError("no bundle carries " + text);
    }

    private void send(String text) {
        ((EditText) run.activity().findViewById(R.id.UCFSCtypeMessage)).setText(text);
        run.activity().findViewById(R.id.UCFSCsendButtonImageViewID).performClick();
        run.settle();
    }

    private String ipOf(String pubk) {
        return new ChannelInfoDBShim(app).getChannelInfo(pubk).getIp();
    }

    /** The value of column in this phone's chat row msgId ("" while empty). */
    private String chatColumn(String where, String[] args, String column) {
        ChatDBManager db = new ChatDBManager(app);
        db.open();
        // The manager's private database field is read by reflection to run a raw query. The
        // clause and the column are spliced into the SQL, and args fill its placeholders.
        try (Cursor c = ReflectionHelpers.<android.database.sqlite.SQLiteDatabase>getField(db, "database")
                .rawQuery("SELECT " + column + " FROM Chats WHERE " + where, args)) {
            // Returns the first row's first column, or an empty string when no row matches or the
            // value is null.
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        } finally {
            db.close();
        }
    }

    private void openChatWith(String name) {
        // Passes through the settings page before the chat page, then opens the first entry of the
        // online list.
        run.activity().findViewById(R.id.menuBtnSetting).performClick();
        run.settle();
        run.activity().findViewById(R.id.menuBtnChat).performClick();
        run.settle();
        LinearLayout online = run.activity().findViewById(R.id.UCFMCScrollLinLayOnline);
        assertTrue("the peer is in the online list", online.getChildCount() > 0);
        online.getChildAt(0).performClick();
        run.settle();
    }

    @Test
    public void phone() throws Exception {
        // The database and the main switch are set before AppRun.start, so the app starts with
        // them in place.
        new DBinitializer(app);
        new SettingDBShim(app).setSetting("mainSwitch", "on");
        run = AppRun.start();
        String me = new Profile(app).getPubKfromStorageB64x();
        String myIp = role.equals("owner") ? System.getProperty("phone.ownerIp") : System.getProperty("phone.clientIp");
        mark("pubk", me);
        // Blocks until the other phone has published its key, the base64x public key under which
        // ipOf looks up the channel.
        String other = await((role.equals("owner") ? "client" : "owner") + ".pubk");
        String otherIp = role.equals("owner") ? System.getProperty("phone.clientIp") : System.getProperty("phone.ownerIp");

        String otherId = otherPhoneInRange(role.equals("owner"));
        assertTrue("this phone's app asked to connect to the other and the table holds that it was accepted",
                run.until(() -> new DirectDeviceDBShim(app).get_direct_device(otherId).score == 1, 120_000));
        assertTrue("the other phone is in the channel table with its address",
                run.until(() -> ipOf(other).equals(otherIp), 120_000));
        // Announces that this phone now knows the other's address. The client waits for the
        // owner's mark before opening the chat, and each phone checks its own mark at the end.
        mark("knows", myIp);

        if (role.equals("client")) {
            await("owner.knows");
            openChatWith("A");
            send(TEXT);
            AppRun.screenshot(run.activity(), "30_phone_B_sent");
            String[] mine = {"%" + TEXT + "%"};
            // The sent row is found by its text inside msg_json; its receive_ts fills once the
            // owner's receipt has come back.
            assertTrue("A's receive time came back", run.until(() -> !chatColumn("msg_json LIKE ?", mine, "receive_ts").isEmpty(), 120_000));
            // The receive time is passed on as a mark, and the owner waits for it before opening
            // the chat.
            mark("received", chatColumn("msg_json LIKE ?", mine, "receive_ts"));
            // The owner opens the chat only after client.received appears, so this wait spans that
            // step on the other phone.
            assertTrue("A's seen time came back", run.until(() -> !chatColumn("msg_json LIKE ?", mine, "seen_ts").isEmpty(), 120_000));
            AppRun.screenshot(run.activity(), "32_phone_B_seen");
            send(SECOND);
            // Keeps this phone running until the owner has checked the second text.
            await("owner.second");
        } else {
            // Rows are matched by the sender's public key as well as the text, so a row this phone
            // wrote itself does not count.
            String[] fromB = {other, "%" + TEXT + "%"};
            assertTrue("B's text arrived", run.until(() -> !chatColumn("sender = ? AND msg_json LIKE ?", fromB, "msg_id").isEmpty(), 120_000));
            await("client.received");
            openChatWith("B");
            AppRun.screenshot(run.activity(), "31_phone_A_received");
            assertTrue(AppRun.texts(run.activity().findViewById(R.id.UCFSCScrollLinLay)).contains(TEXT));
            String[] secondFromB = {other, "%" + SECOND + "%"};
            assertTrue("B's second text arrived", run.until(() -> !chatColumn("sender = ? AND msg_json LIKE ?", secondFromB, "msg_id").isEmpty(), 120_000));
            // The second text must travel without the first: finding the first text in the same
            // bundle fails the test.
            assertFalse("its bundle does not carry the first again", bundleWith(SECOND).contains(TEXT));
            mark("second", "ok");
        }
        // Reads back this phone's own knows mark, which must hold the address chosen for its role.
        assertEquals(myIp, new String(Files.readAllBytes(new File(dir, role + ".knows").toPath())));
        run.stop();
    }
}
