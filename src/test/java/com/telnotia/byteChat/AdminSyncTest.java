/*
 * Runs the app under Robolectric against a local HTTP stub of the admin server and checks what a
 * general sync does. Each case starts the stub on port 8585 with a chosen reply, resets the last
 * sync time stamp so a sync is due, starts the app through AppRun and waits on the setting store.
 * The cases cover a signed on reply, an off reply with a reason, an unsigned reply and when the
 * next sync runs, a sign and verify round trip, and replies altered after signing.
 */
package com.telnotia.byteChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telnotia.byteChat.adm.AdmSettingKey;
import com.telnotia.byteChat.adm.GeneralSyncUp;
import com.telnotia.byteChat.chat.UnifiedChatFragment;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adminstub.AdminServerStub;

/** The admin sync, from the app's start, against the admin server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AdminSyncTest {
    /**
     * A reply with three sub-syncs: the main switch on, one notification, and the setting maxPeers
     * set to 7.
     */
    private static final String ON = "[{\"subSyncName\":\"mainSwitch\",\"subSyncAction\":\"on\",\"resReason\":\"\"},"
            + "{\"subSyncName\":\"notification\",\"notifications\":[{\"msg\":\"Admin says hi\",\"sub_msg\":\"welcome\"}]},"
            + "{\"subSyncName\":\"settingUpdate\",\"settings\":[{\"key\":\"maxPeers\",\"val\":\"7\"}]}]";
    /**
     * Turns the main switch off and carries the reason the restricted page must show.
     */
    private static final String OFF = "[{\"subSyncName\":\"mainSwitch\",\"subSyncAction\":\"off\",\"resReason\":\"Closed for maintenance\"}]";

    private HttpServer server;
    private final SettingDBShim settings = new SettingDBShim(RuntimeEnvironment.getApplication());

    @After
    public void stopServer() {
        // Stopping with delay 0 frees port 8585 at once for the next case.
        if (server != null) server.stop(0);
    }

    private AppRun startWithSyncDue(String syncData, boolean validSign) throws Exception {
        server = AdminServerStub.start(8585, syncData, validSign);
        // A last sync time of 0 makes the sync due at the coming start.
        settings.setSetting(AdmSettingKey.LAST_GEN_SYNC_TS, "0");
        return AppRun.start();
    }

    @Test
    public void signedReplyTurnsAppOnPostsNotificationAndStoresSetting() throws Exception {
        AppRun run = startWithSyncDue(ON, true);
        // Waits up to 15000 ms for the switch to be stored as on.
        assertTrue(run.until(() -> settings.getSetting("mainSwitch").equals("on"), 15000));
        assertEquals("7", settings.getSetting("maxPeers"));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean posted = false;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            posted |= "Admin says hi".equals(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue("admin notification posted", posted);

        // After a switch-on sync, the menu's chat button must open the unified chat fragment.
        run.activity().findViewById(R.id.menuBtnChat).performClick();
        run.settle();
        assertTrue(run.activity().getSupportFragmentManager().findFragmentById(R.id.unifiedFragmentContainer) instanceof UnifiedChatFragment);
        run.stop();
    }

    @Test
    public void offWithReasonShowsReasonOnRestrictedPage() throws Exception {
        // The switch starts on, so a change to off can only come from the sync.
        settings.setSetting("mainSwitch", "on");
        AppRun run = startWithSyncDue(OFF, true);
        assertTrue(run.until(() -> settings.getSetting("mainSwitch").equals("off"), 15000));
        run.stop();

        // A fresh start reads the stored off state and must show the restricted page with the
        // server's reason text.
        AppRun again = AppRun.start();
        TextView reason = again.activity().findViewById(R.id.restrictedMsgId);
        assertNotNull(reason);
        assertEquals("Closed for maintenance", reason.getText().toString());
        again.stop();
    }

    @Test
    public void badlySignedReplyChangesNothingAndOnlyASignedOneDefersTheNextSync() throws Exception {
        AppRun run = startWithSyncDue(ON, false);
        // A condition that never holds gives the app the whole 3000 ms to handle the reply before
        // the checks.
        run.until(() -> false, 3000);
        // An unset setting reads as an empty string, so neither value was stored from the badly
        // signed reply.
        assertEquals("", settings.getSetting("mainSwitch"));
        assertEquals("", settings.getSetting("maxPeers"));
        run.stop();

        // The stub is restarted with a signed reply on the same port; since the bad reply did not
        // move the last sync time, this start must sync.
        server.stop(0);
        server = AdminServerStub.start(8585, ON, true);
        run = AppRun.start();
        assertTrue("the next start syncs again", run.until(() -> settings.getSetting("mainSwitch").equals("on"), 15000));
        run.stop();

        server.stop(0);
        server = AdminServerStub.start(8585, OFF, true);
        // Right after a signed sync the next start must not sync, so the off reply now on the stub
        // is never applied.
        run = AppRun.start();
        run.until(() -> false, 3000);
        assertEquals("a start right after a signed sync does not sync again", "on", settings.getSetting("mainSwitch"));
        run.stop();
    }

    @Test
    public void itemSignedByTheAppVerifiesWhenItsValuesHoldSlashes() throws Exception {
        AppRun.start().stop();
        // The JSON value holds a URL with slashes, and what signJson produces must pass verifySign
        // unchanged.
        String signed = com.telnotia.byteChat.adm.JsonSign.signJson(RuntimeEnvironment.getApplication(), 1, "{\"url\":\"http://a/b\"}");
        assertEquals(1, com.telnotia.byteChat.adm.JsonSign.verifySign(new org.json.JSONObject(signed)));
    }

    @Test
    public void tamperedOrUnsignedReplyIsRefused() throws Exception {
        GeneralSyncUp sync = new GeneralSyncUp(RuntimeEnvironment.getApplication());
        org.json.JSONObject reply = new org.json.JSONObject(AdminServerStub.reply(ON, true));
        // Keeps the valid signature but swaps in the cdata of another signed reply, so content and
        // signature no longer match.
        org.json.JSONObject tampered = new org.json.JSONObject(reply.toString())
                .put("cdata", new org.json.JSONObject(AdminServerStub.reply(OFF, true)).getString("cdata"));
        sync.processGenSyncResRouter(tampered.toString());
        // The same reply is then offered again without its ssign field.
        reply.remove("ssign");
        sync.processGenSyncResRouter(reply.toString());
        // processGenSyncResRouter is called directly, without starting the app, and neither reply
        // may set the switch to on or off.
        assertFalse(settings.getSetting("mainSwitch").equals("on") || settings.getSetting("mainSwitch").equals("off"));
    }
}
