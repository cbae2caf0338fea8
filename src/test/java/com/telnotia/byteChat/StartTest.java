/*
 * Starts the app under Robolectric on a 360x640dp screen through AppRun, then inspects
 * UnifiedActivity on a new install. It checks that the restricted page shows, that run.services
 * holds the socket server and Wi-Fi Direct services, and that the profile's channel name fits the
 * name pattern. It then stores mainSwitch as on, clicks the chat menu button and checks that the
 * chat fragment, holding the multi-chat scroll fragment, fills the container. A screenshot is
 * taken at each stage, and run.stop ends the run.
 */
package com.telnotia.byteChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telnotia.byteChat.chat.UnifiedChatFragment;
import com.telnotia.byteChat.chat.components.MultipleChatsScrollFragment;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: a new install shows the restricted page; with the main switch on, the chat page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void startShowsRestrictedPageThenChatPageWhenSwitchedOn() throws Exception {
        AppRun run = AppRun.start();
        UnifiedActivity activity = run.activity();
        View reason = activity.findViewById(R.id.restrictedMsgId);
        assertNotNull("restricted page shown on a new install", reason);
        AppRun.screenshot(activity, "01_restricted");
        assertTrue("socket server started, as nothing answered on 51437",
                run.services.stream().anyMatch(s -> s instanceof com.telnotia.byteChat.socketComm.SocketServerService));
        assertTrue(run.services.stream().anyMatch(s -> s instanceof com.telnotia.byteChat.wifiDirect.WifiDirectService));
        // The pattern needs a letter, then two letters or digits, then at least one more letter,
        // digit, underscore, dot or dash, so any name shorter than four characters fails.
        assertTrue("a whole identity: a name that the name rule accepts",
                new com.telnotia.byteChat.profile.Profile(activity).getChannelName().matches("^[A-Za-z][A-Za-z0-9]{2}[A-Za-z0-9_.-]+$"));

        new SettingDBShim(activity).setSetting("mainSwitch", "on");
        activity.findViewById(R.id.menuBtnChat).performClick();
        // Called before the fragment container is read, because the assertions below need the
        // fragment change started by the click to have taken place.
        run.settle();
        UnifiedChatFragment chat = (UnifiedChatFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.unifiedFragmentContainer);
        assertNotNull(chat);
        assertTrue(chat.getChildFragmentManager().findFragmentById(R.id.UCFfragmentContainer)
                instanceof MultipleChatsScrollFragment);
        assertNotNull(activity.findViewById(R.id.UCFMCScrollLinLayOnline));
        AppRun.screenshot(activity, "02_chat");

        run.stop();
    }
}
