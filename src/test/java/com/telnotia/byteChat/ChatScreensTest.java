/*
 * Works the chat screens from a real app start: the main switch is on and two peers are saved in
 * channel info, alice seen a minute ago and bob a day ago. Tests use clicks, typed text, touches,
 * picked files and broadcasts, and then check views, the rows queued in the chat database, and the
 * screenshots saved to disk. Native graphics and the fixed 360x640dp xhdpi qualifiers make the
 * screenshots real pictures with fixed sizes. openAlice goes from the list to alice's single chat
 * and is where most tests begin. rowsWithAlice counts her rows in the chat database, and every
 * test stops the app in stop().
 */
package com.telnotia.byteChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnotia.byteChat.chat.UnifiedChatFragment;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfo;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfoDBShim;
import com.telnotia.byteChat.chat.chatDB.ChatDBManager;
import com.telnotia.byteChat.chat.chatDB.ChatDBShim;
import com.telnotia.byteChat.chat.components.MultipleChatsScrollFragment;
import com.telnotia.byteChat.chat.components.SingleChatFragment;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.LocalBroadcast;
import com.telnotia.byteChat.utils.Sounds2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The chat list and a single chat, from the app's start with the switch on and two peers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatScreensTest {
    private AppRun run;
    private String alice;
    private String bob;

    private static String newPeer(String name, long lastSeen) {
        Crypto crypto = new Crypto();
        String pubk = CryptoUtils.byteArrayToBase64x(crypto.privateToPublic(crypto.generateNewPrivateKey()));
        new ChannelInfoDBShim(RuntimeEnvironment.getApplication()).saveChannelInfo(new ChannelInfo(pubk, "127.0.0.1", "",
                "{\"pubk\":\"" + pubk + "\",\"name\":\"" + name + "\",\"logo\":\"\"}", String.valueOf(lastSeen)));
        return pubk;
    }

    @Before
    public void startWithTwoPeers() {
        // Tables must exist, and the switch must be set, before the peers are saved and the app
        // starts.
        new com.telnotia.byteChat.db.DBinitializer(RuntimeEnvironment.getApplication());
        new SettingDBShim(RuntimeEnvironment.getApplication()).setSetting("mainSwitch", "on");
        // 60,000 ms is one minute and 86,400,000 ms is one day. The list test expects the first
        // time to count as online and the second as old.
        alice = newPeer("alice", System.currentTimeMillis() - 60_000);
        bob = newPeer("bob", System.currentTimeMillis() - 86_400_000);
        run = AppRun.start();
    }

    @After
    public void stop() {
        run.stop();
    }

    private UnifiedActivity activity() {
        return run.activity();
    }

    /**
     * Fragments nest two levels deep: UnifiedChatFragment sits in the activity's container and
     * holds either the list or a single chat in its own container.
     */
    private androidx.fragment.app.Fragment chatChild() {
        UnifiedChatFragment chat = (UnifiedChatFragment) activity().getSupportFragmentManager()
                .findFragmentById(R.id.unifiedFragmentContainer);
        return chat.getChildFragmentManager().findFragmentById(R.id.UCFfragmentContainer);
    }

    private SingleChatFragment openAlice() {
        LinearLayout online = activity().findViewById(R.id.UCFMCScrollLinLayOnline);
        // alice is the only online peer, so child 0 is her row.
        online.getChildAt(0).performClick();
        run.settle();
        // The cast fails the test if the tap did not open a single chat.
        return (SingleChatFragment) chatChild();
    }

    private int rowsWithAlice() {
        ChatDBManager db = new ChatDBManager(activity());
        db.open();
        // try-with-resources closes the cursor before the finally closes the database.
        try (Cursor c = db.fetchSingleUserChat(alice)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    @Test
    public void listSplitsPeersIntoOnlineAndOlder() throws Exception {
        assertTrue(AppRun.texts(activity().findViewById(R.id.UCFMCScrollLinLayOnline)).contains("alice"));
        assertTrue(AppRun.texts(activity().findViewById(R.id.UCFMCScrollLinLayOld)).contains("bob"));
        assertTrue(!AppRun.texts(activity().findViewById(R.id.UCFMCScrollLinLayOnline)).contains("bob"));
        AppRun.screenshot(activity(), "10_chat_list");
    }

    @Test
    public void tapOpensChatWithHeaderAndTextIsSentSignedAndQueued() throws Exception {
        openAlice();
        assertEquals("alice", ((TextView) activity().findViewById(R.id.UCFSCchannelNameID)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) activity().findViewById(R.id.UCFSCchannelIP)).getText().toString());
        // The header shortens the key to its first four characters, "..", and its last four; for
        // example "abcdefghij" becomes "abcd..ghij".
        assertEquals(alice.substring(0, 4) + ".." + alice.substring(alice.length() - 4),
                ((TextView) activity().findViewById(R.id.UCFSCchannelPubK)).getText().toString());

        EditText input = activity().findViewById(R.id.UCFSCtypeMessage);
        input.setText("");
        activity().findViewById(R.id.UCFSCsendButtonImageViewID).performClick();
        // With an empty input, a tap on send adds no row.
        assertEquals("an empty text sends nothing", 0, rowsWithAlice());

        // Quotes and a backslash check that the text survives JSON escaping unchanged.
        input.setText("hello \"alice\" \\o/");
        activity().findViewById(R.id.UCFSCsendButtonImageViewID).performClick();
        run.settle();
        assertEquals(1, rowsWithAlice());
        // The queued messages come as a JSON array; each entry's CHAT_TEXT_MSG_JSON holds the
        // message object, including its sign.
        String queued = new ChatDBShim(activity()).getQueuedAllMsgJsonArr(alice);
        JSONObject msg = new org.json.JSONArray(queued).getJSONObject(0).getJSONObject(com.telnotia.byteChat.chat.chatFs.data.CFSC.CHAT_TEXT_MSG_JSON);
        assertEquals("hello \"alice\" \\o/", msg.getString("message"));
        assertSignedByMe(msg);
        assertTrue(AppRun.texts(activity().findViewById(R.id.UCFSCScrollLinLay)).contains("hello \"alice\" \\o/"));
        AppRun.screenshot(activity(), "11_single_chat_text");

        // The app's own back button returns to the list, unlike the system back in the next test.
        activity().findViewById(R.id.UCFSCbackButtonImageViewID).performClick();
        run.settle();
        assertTrue(chatChild() instanceof MultipleChatsScrollFragment);
    }

    private void assertSignedByMe(JSONObject msg) throws Exception {
        // My public key in Base64x; validateMessage checks the sign against it.
        String me = CryptoUtils.byteArrayToBase64x(new Profile(activity()).getPublicFromStorage());
        assertTrue("signed by me", new Profile(activity()).validateMessage(msg.getJSONObject("sign").toString(), me));
    }

    @Test
    public void systemBackInSingleChatKeepsTheChatOpen() {
        openAlice();
        // The test expects system back in a single chat neither to finish the activity nor to
        // leave the chat.
        activity().onBackPressed();
        run.settle();
        assertFalse(activity().isFinishing());
        assertTrue(chatChild() instanceof SingleChatFragment);
    }

    @Test
    public void keySoundIsLoadedOnceThenPlayedOnEachKey() {
        // Clearing the Sounds2 singleton makes this test's application get a new SoundPool instead
        // of one left from an earlier test.
        ReflectionHelpers.setStaticField(Sounds2.class, "instance", null);
        openAlice();
        EditText input = activity().findViewById(R.id.UCFSCtypeMessage);
        // The first change comes before the sound is marked loaded. The played list is then
        // cleared, so only the next two changes are counted.
        input.setText("a");
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(Sounds2.getInstance(), "soundPool"));
        // Robolectric's SoundPool never finishes loading on its own; this call reports the load as
        // done.
        pool.notifyResourceLoaded(R.raw.mech_key_0, true);
        pool.clearPlayed();
        input.setText("ab");
        input.setText("abc");
        // Two key sounds, one for each change after the load.
        assertEquals(2, pool.getResourcePlaybacks(R.raw.mech_key_0).size());
    }

    @Test
    public void twoPickedFilesGiveTwoFileRows() throws Exception {
        openAlice();
        File dir = activity().getCacheDir();
        Uri[] uris = new Uri[2];
        for (int i = 0; i < 2; i++) {
            File f = new File(dir, "note" + i + ".txt");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(("file number " + i).getBytes());
            }
            uris[i] = Uri.fromFile(f);
        }
        // The media button starts a picker for a result with ACTION_GET_CONTENT, as asserted
        // below.
        activity().findViewById(R.id.UCFSCmediaButtonImageViewID).performClick();
        ShadowActivity shadow = shadowOf((Activity) activity());
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Two picked files come back as ClipData holding one item per URI.
        ClipData clip = ClipData.newRawUri("files", uris[0]);
        clip.addItem(new ClipData.Item(uris[1]));
        Intent result = new Intent();
        result.setClipData(clip);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, result);
        run.settle();
        activity().findViewById(R.id.UCFSCsendButtonImageViewID).performClick();
        run.settle();
        // One row for each picked file, each signed by me.
        assertEquals(2, rowsWithAlice());
        org.json.JSONArray queued = new org.json.JSONArray(new ChatDBShim(activity()).getQueuedAllMsgJsonArr(alice));
        for (int i = 0; i < 2; i++) {
            assertSignedByMe(queued.getJSONObject(i).getJSONObject(com.telnotia.byteChat.chat.chatFs.data.CFSC.CHAT_TEXT_MSG_JSON));
        }
        String shown = AppRun.texts(activity().findViewById(R.id.UCFSCScrollLinLay));
        // Exactly two child views, one for each file row.
        assertEquals(2, ((LinearLayout) activity().findViewById(R.id.UCFSCScrollLinLay)).getChildCount());
        assertTrue(shown, shown.contains(".txt"));
        AppRun.screenshot(activity(), "12_single_chat_files");
    }

    @Test
    public void heldRecordButtonGivesVoiceRowThatPlays() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean block) {
                // Little-endian 16-bit PCM, low byte first. The i + 1 < size test leaves an odd
                // last byte unwritten.
                for (int i = 0; i + 1 < size; i += 2) {
                    // A sine of amplitude 3000 gives samples that are not silent.
                    short s = (short) (3000 * Math.sin(i / 10.0));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(size / 32); // 16 kHz of 16-bit samples: 32 bytes a millisecond
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        openAlice();
        View record = activity().findViewById(R.id.UCFSCrecordButtonImageViewID);
        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A real sleep between down and up lets the recording thread read for about 300 ms, about
        // 9,600 bytes at 32 bytes a millisecond.
        Thread.sleep(300);
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 1, 1, 0));
        // The preview shows only after the recording thread finishes, so the test polls for up to
        // 5 s.
        assertTrue(run.until(() -> activity().findViewById(R.id.UCFSCrecordedPreviewView).getVisibility() == View.VISIBLE, 5000));

        activity().findViewById(R.id.UCFSCsendButtonImageViewID).performClick();
        run.settle();
        assertEquals(1, rowsWithAlice());
        File[] voice = new File(activity().getFilesDir(), "others").listFiles((d, n) -> n.endsWith(".wav"));
        assertEquals(1, voice.length);
        // A PCM WAV header is 44 bytes, so a longer file holds samples.
        assertTrue(voice[0].length() > 44);

        // Robolectric's MediaPlayer needs media info for a data source before it plays: 300 ms
        // long, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice[0].getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(300, 0));
        ImageView play = findPlayIcon(activity().findViewById(R.id.UCFSCScrollLinLay));
        assertNotNull(play);
        play.performClick();
        run.settle();
        // After the tap the icon turns into the pause drawable.
        assertEquals(R.drawable.baseline_pause_24, shadowOf(play.getDrawable()).getCreatedFromResId());
        AppRun.screenshot(activity(), "13_single_chat_voice");
    }

    /**
     * A depth-first search for the first ImageView whose drawable came from the play-arrow
     * resource; returns null if there is none.
     */
    private static ImageView findPlayIcon(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.baseline_play_arrow_24) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = findPlayIcon(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void newMessageBroadcastForThisPeerRedrawsChat() throws Exception {
        openAlice();
        String me = CryptoUtils.byteArrayToBase64x(new Profile(activity()).getPublicFromStorage());
        String json = "{\"type\":\"text\",\"timestamp\":\"1\",\"receiver\":\"" + me + "\",\"sender\":\"" + alice
                + "\",\"message\":\"hi from alice\",\"files\":{}}";
        // Saved directly as received from alice to me, without any network transfer.
        new ChatDBShim(activity()).saveNewChat("m1", "", "", alice, me, "1", "", json, "text", false, "received");
        // The broadcast names alice; the test expects her open chat to redraw and show the new
        // text.
        LocalBroadcast.sendLocalBroadcast(activity(), "new_message", "pubk", alice);
        run.settle();
        assertTrue(AppRun.texts(activity().findViewById(R.id.UCFSCScrollLinLay)).contains("hi from alice"));
    }
}
