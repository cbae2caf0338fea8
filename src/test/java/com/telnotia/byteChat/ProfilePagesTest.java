/*
 * Exercises the profile page and the settings and test pages reached from it, on an app started
 * with the main switch on. Each test begins in openProfile, which prepares the database, starts
 * the app and opens the profile through the settings menu button, and ends in stop. Every click is
 * followed by run.settle, so the app's queued work finishes before assertions read the views, the
 * Profile store or the settings table.
 */
package com.telnotia.byteChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.profile.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The profile with its settings and test pages, from the app's start with the switch on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfilePagesTest {
    private AppRun run;
    private Activity activity;

    @Before
    public void openProfile() {
        // The database and the main switch are prepared before AppRun.start, so the app starts
        // with them.
        new com.telnotia.byteChat.db.DBinitializer(RuntimeEnvironment.getApplication());
        new SettingDBShim(RuntimeEnvironment.getApplication()).setSetting("mainSwitch", "on");
        run = AppRun.start();
        activity = run.activity();
        activity.findViewById(R.id.menuBtnSetting).performClick();
        run.settle();
    }

    @After
    public void stop() {
        run.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Mimics a user editing a field: click the label, put the value into the editor and click the
     * editor. Settling then lets the outcome show in the views, the toast and the Profile store.
     */
    private void edit(int labelId, int editId, String value) {
        activity.findViewById(labelId).performClick();
        EditText editText = activity.findViewById(editId);
        editText.setText(value);
        editText.performClick();
        run.settle();
    }

    @Test
    public void profileShowsKeyAndEditsNameAndDescriptionByTheirRules() throws Exception {
        Profile profile = new Profile(activity);
        // The page shows the public key as base64x of the stored bytes, the same form CryptoUtils
        // produces.
        assertEquals(CryptoUtils.byteArrayToBase64x(profile.getPublicFromStorage()), text(R.id.UIFprofilePubkID));
        assertEquals(profile.getChannelName(), text(R.id.UIFprofileChannelNameID));
        assertEquals(profile.getChannelDescription(), text(R.id.UIFprofileChannelDescriptionID));
        AppRun.screenshot(activity, "20_profile");

        edit(R.id.UIFprofileChannelNameID, R.id.UIFprofileChannelNameEditID, "night_owl.7");
        assertEquals("night_owl.7", text(R.id.UIFprofileChannelNameID));
        // A fresh Profile reads from storage, so this shows the name was persisted and not only
        // displayed.
        assertEquals("night_owl.7", new Profile(activity).getChannelName());

        // A name starting with a digit is refused with a toast, and the stored name stays
        // unchanged.
        edit(R.id.UIFprofileChannelNameID, R.id.UIFprofileChannelNameEditID, "1abc");
        assertEquals(activity.getString(R.string.channel_name_not_allowed), ShadowToast.getTextOfLatestToast());
        assertEquals("night_owl.7", new Profile(activity).getChannelName());

        // The description rules are checked from both ends: 9 characters are too short, 129 are
        // too long, and the 24-character text is accepted.
        edit(R.id.UIFprofileChannelDescriptionID, R.id.UIFprofileChannelDescriptionEditID, "too short");
        assertEquals(activity.getString(R.string.channel_desc_too_short), ShadowToast.getTextOfLatestToast());
        edit(R.id.UIFprofileChannelDescriptionID, R.id.UIFprofileChannelDescriptionEditID, "x".repeat(129));
        assertEquals(activity.getString(R.string.channel_desc_too_long), ShadowToast.getTextOfLatestToast());
        edit(R.id.UIFprofileChannelDescriptionID, R.id.UIFprofileChannelDescriptionEditID, "Chatting from the hills.");
        assertEquals("Chatting from the hills.", text(R.id.UIFprofileChannelDescriptionID));
    }

    @Test
    public void pickedAndCroppedLogoIsSavedUnderItsHashAndShown() throws Exception {
        // Clicking the logo starts an ACTION_PICK activity for a result. The test plays the picker
        // by answering with the URI of a 256 by 256 PNG it writes into the cache.
        activity.findViewById(R.id.UIFprofileChannelLogoImageViewID).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File image = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 90));
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        run.settle();
        // A successful pick makes the app start a crop activity, which is answered with the same
        // image.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        run.settle();

        String logo = new Profile(activity).getChannelLogoFileName();
        String hash = com.telnotia.byteChat.utils.ChecksumCalculator.calculateChecksumFileBase64x(image, "SHA-256");
        // The logo is stored under the base64x SHA-256 of the image plus .jpg, in the profile
        // folder of the app's files. Here the image is the picked file, because the crop returned
        // it unchanged.
        assertEquals(hash + ".jpg", logo);
        assertTrue(new File(activity.getFilesDir(), "profile/" + logo).exists());
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) activity.findViewById(R.id.UIFprofileChannelLogoImageViewID)).getDrawable();
        assertTrue(shown instanceof android.graphics.drawable.BitmapDrawable);
        AppRun.screenshot(activity, "21_profile_logo");

        // a crop app that writes to the output it was given and returns no intent
        activity.findViewById(R.id.UIFprofileChannelLogoImageViewID).performClick();
        // In this second round the pick is answered as before, but the crop result carries no
        // intent.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        run.settle();
        crop = shadow.getNextStartedActivityForResult();
        // A different colour gives the cropped file different bytes, and so a hash distinct from
        // the first logo's.
        bitmap.eraseColor(Color.rgb(20, 140, 60));
        File cropped = new File(activity.getCacheDir(), "cropped.png");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop intent's output extra names where the crop app must write. Registering the
        // cropped file's stream at that URI lets the app read it back even though the result
        // intent is null.
        shadowOf(activity.getContentResolver()).registerInputStream((Uri) crop.intent.getParcelableExtra("output"),
                new java.io.FileInputStream(cropped));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        run.settle();
        // The new name is the hash of the cropped file, which shows the app took the image from
        // the output URI.
        assertEquals(com.telnotia.byteChat.utils.ChecksumCalculator.calculateChecksumFileBase64x(cropped, "SHA-256") + ".jpg",
                new Profile(activity).getChannelLogoFileName());
    }

    @Test
    public void settingsPageTogglesAndShowsHidesAndCopiesPrivateKey() throws Exception {
        // The UPrVLB5 button leads to the settings page whose switches are checked here.
        activity.findViewById(R.id.UPrVLB5).performClick();
        run.settle();
        String off = activity.getString(R.string.off), on = activity.getString(R.string.on);
        // Full screen starts off; one click turns it on and stores T under is_full_screen.
        assertEquals(off, text(R.id.settingStateMsg2));
        activity.findViewById(R.id.settingStateFullScrMode).performClick();
        assertEquals(on, text(R.id.settingStateMsg2));
        assertEquals("T", new SettingDBShim(activity).getSetting("is_full_screen"));
        // Two clicks show that the like-sound switch toggles back to off.
        activity.findViewById(R.id.settingStateLikeSound).performClick();
        assertEquals(on, text(R.id.settingStateMsg3));
        activity.findViewById(R.id.settingStateLikeSound).performClick();
        assertEquals(off, text(R.id.settingStateMsg3));

        View keyRow = activity.findViewById(R.id.settingStateAccountPrvkRel);
        // The private key row starts hidden, and the same inner button shows and hides it.
        assertEquals(View.GONE, keyRow.getVisibility());
        activity.findViewById(R.id.settingStateAccountPrvkInner).performClick();
        assertEquals(View.VISIBLE, keyRow.getVisibility());
        Profile profile = new Profile(activity);
        // The shown text is the base64x private key, a colon, and characters 2 to 5 of the base64x
        // public key. The copy button must put exactly that text on the clipboard.
        String shown = CryptoUtils.byteArrayToBase64x(profile.getPrivateFromStorage()) + ":" + profile.getPubKfromStorageB64x().substring(2, 6);
        assertEquals(shown, text(R.id.prvkText));
        AppRun.screenshot(activity, "22_settings");
        activity.findViewById(R.id.prvkCopyBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.settingStateAccountPrvkInner).performClick();
        assertEquals(View.GONE, keyRow.getVisibility());
    }

    @Test
    public void fullScreenSettingIsAppliedAtNextStart() {
        // Writes the setting directly, without the settings page, and starts a second app run to
        // see it take effect at start.
        new SettingDBShim(activity).setSetting("is_full_screen", "T");
        AppRun again = AppRun.start();
        assertNotEquals(0, again.activity().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Only the second run is stopped here; the After method stops the first.
        again.stop();
    }

    @Test
    public void everyTestPageButtonWritesItsLines() throws Exception {
        activity.findViewById(R.id.UPrVLB6).performClick();
        run.settle();
        LinearLayout out = activity.findViewById(R.id.TestOutPutView);
        // Each listed test-page button is clicked in turn. A button passes if it adds at least one
        // line to TestOutPutView and none of its lines contains FAILED.
        int[] buttons = {R.id.prTestBtn, R.id.prTestBtn1, R.id.prTestBtn4, R.id.prTestBtn5, R.id.prTestBtn8,
                R.id.prTestBtnNumUtil, R.id.prTestBtnFullScr, R.id.prTestBtnBase64, R.id.prTestBtnTextCompress,
                R.id.prTestBtnAdmCrypto, R.id.prTestJsonSort, R.id.prTestLocale,
                R.id.prTestBtnFileEncAes, R.id.prTestBtn42};
        for (int id : buttons) {
            // Counting the children before the click separates this button's lines from those of
            // earlier buttons.
            int before = out.getChildCount();
            activity.findViewById(id).performClick();
            run.settle();
            String name = activity.getResources().getResourceEntryName(id);
            assertTrue(name + " wrote no line", out.getChildCount() > before);
            StringBuilder lines = new StringBuilder();
            for (int i = before; i < out.getChildCount(); i++) lines.append(((TextView) out.getChildAt(i)).getText()).append('\n');
            // The lines are printed so the test log shows each button's output even when it
            // passes.
            System.out.println("TESTPAGE " + name + ":\n" + lines);
            assertTrue(name + " failed:\n" + lines, !lines.toString().contains("FAILED"));
        }
        AppRun.screenshot(activity, "23_test_page");
    }
}
