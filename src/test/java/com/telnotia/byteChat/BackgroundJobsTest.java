/*
 * Tests what the app does around its screens, each on the fresh Robolectric application that every
 * test gets, with databases read and written through the Shim classes. Most tests set up state
 * before a start: a GPS fix, rows in the file table with matching files on disk, a setting, or a
 * radio made to fail. They then start the app with AppRun and read back tables, files,
 * notifications, started activities or broadcasts. A second start within one test acts as a
 * relaunch of the same install, because files and databases persist within the test. A few tests
 * call a single class directly without starting the app.
 */
package com.telnotia.byteChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.telnotia.byteChat.chat.UnifiedChatFragment;
import com.telnotia.byteChat.db.DBinitializer;
import com.telnotia.byteChat.db.connCliDB.ConnCliDBShim;
import com.telnotia.byteChat.db.directDeviceDB.DirectDeviceDBShim;
import com.telnotia.byteChat.db.fileSemaphoreDB.FileSemaphoreDBShim;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.locale.LocaleSettingKV;
import com.telnotia.byteChat.profile.UnifiedProfileFragment;
import com.telnotia.byteChat.socketComm.SocketClient;
import com.telnotia.byteChat.utils.LocalBroadcast;
import com.telnotia.byteChat.wifiDirect.DirectDeviceSorter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Location and locale refresh, the clean-up service, notifications, back and keys. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created when the test instance is built, before any DBinitializer call made inside a test
     * method.
     */
    private final SettingDBShim settings = new SettingDBShim(app);

    /**
     * Enables GPS and sets its last known location to the given fix, stamped now, so code asking
     * LocationManager for a last GPS fix gets it at once.
     */
    private void setGpsFix(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void locationAndLocaleAreStoredWhenDueAndNotBefore() {
        setGpsFix(27.7, 85.3);
        AppRun run = AppRun.start();
        // The location is stored only after background work, so the test polls for it. It is
        // stored as text: 27.7 is read back as "27.7".
        assertTrue(run.until(() -> settings.getSetting(LocaleSettingKV.LOCATION_LAST_KNOWN_LAT).equals("27.7"), 5000));
        assertEquals("85.3", settings.getSetting(LocaleSettingKV.LOCATION_LAST_KNOWN_LON));
        // "en" and "US" match the en-US locale that Robolectric uses by default.
        assertEquals("en", settings.getSetting(LocaleSettingKV.LOCALE_LANG_CODE));
        assertEquals("US", settings.getSetting(LocaleSettingKV.LOCALE_COUNTRY_CODE));
        run.stop();

        // A different fix before the second start; the test expects the first stored latitude to
        // remain, so no refresh is due straight after one has run.
        setGpsFix(10.0, 20.0);
        AppRun again = AppRun.start();
        // The condition never holds, so this only keeps the app running for about 500 ms, long
        // enough for a refresh to happen if it were due.
        again.until(() -> false, 500);
        assertEquals("27.7", settings.getSetting(LocaleSettingKV.LOCATION_LAST_KNOWN_LAT));
        again.stop();
    }

    @Test
    public void cleanUpServiceRemovesTempFilesTheFileTableLetsGo() throws Exception {
        // Creates the tables before the Shim writes rows into them.
        new DBinitializer(app);
        FileSemaphoreDBShim files = new FileSemaphoreDBShim(app);
        // One hour ago, past the 20-minute limit named in the assertion below; now is a fresh
        // time.
        String old = String.valueOf(System.currentTimeMillis() - 3_600_000L);
        String now = String.valueOf(System.currentTimeMillis());
        File send = new File(app.getFilesDir(), "sendTemp");
        File chat = new File(app.getFilesDir(), "chatTemp");
        File download = new File(app.getFilesDir(), "downloadTemp");
        for (File dir : new File[]{send, chat, download}) dir.mkdirs();
        assertTrue(new File(send, "done.enc").createNewFile());
        assertTrue(new File(send, "inUse.enc").createNewFile());
        assertTrue(new File(chat, "old.zip").createNewFile());
        assertTrue(new File(download, "part").createNewFile());
        assertTrue(new File(download, "inUse").createNewFile());
        // The test expects the file of an entry whose third argument is "0" to be removed, and one
        // with "1" to stay unless its time is old: old.zip has "1" and an hour-old time and is
        // expected gone.
        files.addNewFile("done.enc", "sendTemp", "0", now, "F", "chat");
        files.addNewFile("inUse.enc", "sendTemp", "1", now, "F", "chat");
        files.addNewFile("old.zip", "chatTemp", "1", old, "F", "chat");
        files.addNewFile("part", "downloadTemp", "0", now, "F", "chat");
        files.addNewFile("inUse", "downloadTemp", "1", now, "F", "chat");

        // The files are checked right after start(), whose settle has already created and run the
        // clean-up service.
        AppRun run = AppRun.start();
        assertFalse(new File(send, "done.enc").exists());
        assertTrue("a file still in use stays", new File(send, "inUse.enc").exists());
        assertFalse("a file unused for 20 minutes goes", new File(chat, "old.zip").exists());
        assertFalse(new File(download, "part").exists());
        assertTrue("only the entry let go goes", new File(download, "inUse").exists());
        // Only CleanUpService instances that AppRun created are checked; if none was created, this
        // loop asserts nothing.
        for (android.app.Service s : run.services) {
            if (s instanceof com.telnotia.byteChat.cleanUp.CleanUpService) assertTrue("stops once done", shadowOf(s).isStoppedBySelf());
        }
        run.stop();
    }

    @Test
    public void socketClientWhoseConnectIsRefusedIsRecordedDisconnected() throws Exception {
        new DBinitializer(app);
        int port;
        // Binding port 0 gets a port the system reports as free. Closing the socket leaves nothing
        // listening there, so a connect to it is refused.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ConnCliDBShim clients = new ConnCliDBShim(app);
        // The client is recorded first so there is a row whose status can change.
        clients.onClientConnected("127.0.0.1", "", "SocketClient");
        // run() is called on the test thread, so the failed connect and the status write are
        // finished before the assertion.
        new SocketClient("127.0.0.1", port, app).run();
        assertEquals("disconnected", clients.getStatus("127.0.0.1", "SocketClient"));
    }

    @Test
    public void permissionDeniedForGoodIsNotAskedAgain() {
        // Built without AppRun so the request can be answered by hand, here with a denial.
        org.robolectric.android.controller.ActivityController<UnifiedActivity> controller =
                org.robolectric.Robolectric.buildActivity(UnifiedActivity.class).setup();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // A check on object identity: the activity made no new permission request after the
        // denial.
        assertTrue(request == shadowOf(controller.get()).getLastRequestedPermission());
        controller.pause().stop().destroy();
    }

    @Test
    public void wifiDirectAsksTheBestRankedPeerAndRecordsAFailedConnect() {
        new DBinitializer(app);
        DirectDeviceSorter sorter = new DirectDeviceSorter(app);
        DirectDeviceDBShim table = new DirectDeviceDBShim(app);
        String[][] peers = {{"failedBefore", "02:00:00:00:00:01"}, {"neverSeen", "02:00:00:00:00:02"}};
        // Only the first peer is entered in the table, with -1, which the last assertion expects
        // to read back unchanged as its score.
        sorter.add_direct_device(peers[0][0], peers[0][1], "", -1, "");
        // P2pRadio.peers is static and shared by every test in the JVM, hence the clear in finally
        // even when start throws.
        for (String[] p : peers) P2pRadio.peers.add(P2pRadio.phone(p[0], p[1]));
        ShadowWifiP2pManager radio = shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE));
        // The next Wi-Fi P2P action fails with BUSY, so the app's connect attempt fails.
        radio.setNextActionFailure(WifiP2pManager.BUSY);
        try {
            AppRun.start().stop();
        } finally {
            P2pRadio.peers.clear();
        }
        // The test expects the peer never seen to be the one chosen, and its score to be -1 after
        // the failed connect.
        assertEquals("asked the peer never seen, whose connect failed", -1, table.get_direct_device(sorter.create_device_id(peers[1][0], peers[1][1], "")).score);
        assertEquals(-1, table.get_direct_device(sorter.create_device_id(peers[0][0], peers[0][1], "")).score);
    }

    @Test
    public void welcomeNotificationOnFirstStartOnly() {
        AppRun run = AppRun.start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        // Titles are collected rather than counted, because a start may post other notifications
        // as well.
        for (Notification n : shadowOf(nm).getAllNotifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(titles.toString(), titles.contains(app.getString(R.string.welcome_bytechat)));
        run.stop();
        // Cancelling everything means the count after the second start holds only what that start
        // posts.
        nm.cancelAll();
        AppRun.start().stop();
        // The second start of the same install posts nothing, not even the welcome.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void downloadProgressShowsWhileABundleArrivesAndGoesWhenDone() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is the two strings joined, "incoming message " + "Ab", as the assertion below
        // shows.
        com.telnotia.byteChat.notification.DownloadNotificationManager download =
                new com.telnotia.byteChat.notification.DownloadNotificationManager(app, "incoming message ", "Ab");
        download.updateProgress(40);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("incoming message Ab", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
        // The test expects completing the download to remove the progress notification.
        download.completeDownload();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void backFromProfileReturnsToChatAndFromChatDoesTheDefault() {
        // Written before start so the app reads it on its first screen.
        settings.setSetting("mainSwitch", "on");
        AppRun run = AppRun.start();
        UnifiedActivity activity = run.activity();
        activity.findViewById(R.id.menuBtnSetting).performClick();
        run.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.unifiedFragmentContainer) instanceof UnifiedProfileFragment);
        // The first back from the profile returns to the chat fragment and the activity stays. The
        // second back, from the chat, takes the default path and finishes the activity.
        activity.onBackPressed();
        run.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.unifiedFragmentContainer) instanceof UnifiedChatFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        run.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dpadKeysGoOutAsKeyEventBroadcasts() {
        AppRun run = AppRun.start();
        List<String> keys = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keys.add(intent.getStringExtra("keyId"));
            }
        };
        // "keyEvent" is the action the app's key broadcasts use; RECEIVER_NOT_EXPORTED keeps the
        // receiver to this app.
        app.registerReceiver(receiver, new IntentFilter("keyEvent"), Context.RECEIVER_NOT_EXPORTED);
        // A D-pad key down is consumed, so dispatchKeyEvent returns true.
        assertTrue(run.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        run.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        run.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        run.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        run.settle();
        // Only the two D-pad key downs arrive, in order: the key up and the letter key produce no
        // broadcast.
        assertEquals(List.of("DPAD_LEFT", "DPAD_DOWN"), keys);
        run.stop();
    }

    @Test
    public void cantScheduleExactAlarmsLeadsToBatteryPrompt() {
        AppRun run = AppRun.start();
        // The local broadcast the app listens for when exact alarms can't be scheduled.
        LocalBroadcast.sendLocalBroadcast(app, "event_cantScheduleExactAlarms", "key_cantScheduleExactAlarms", "1");
        run.settle();
        Intent prompt = shadowOf(run.activity()).getNextStartedActivity();
        // Activities started earlier are skipped until the battery optimisation request is found,
        // because a start may launch others first.
        while (prompt != null && !Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(prompt.getAction())) {
            prompt = shadowOf(run.activity()).getNextStartedActivity();
        }
        assertTrue(prompt != null);
        assertEquals(app.getString(R.string.uf_bat_opt), ShadowToast.getTextOfLatestToast());
        run.stop();
    }
}
