/*
 * Runs the app's main screen. onCreate applies the fullscreen setting, sets up a local receiver
 * and asks for any missing permissions. Only after a grant, either at once or through
 * onRequestPermissionsResult, does init_after_permission set up the database, directories, Wi-Fi
 * Direct, background services and the fragment layout. openFragment places the chat, profile or
 * restricted fragment in one container, and picks the restricted one whenever the "mainSwitch"
 * setting is not "on". Back presses go first to visible fragments, then return to chat, then
 * leave, and D-pad presses are rebroadcast locally.
 */
package com.telnotia.byteChat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.adm.SyncWrapper;
import com.telnotia.byteChat.adm.UnifiedRestricted;
import com.telnotia.byteChat.chat.UnifiedChatFragment;
import com.telnotia.byteChat.cleanUp.CleanUpService;
import com.telnotia.byteChat.clients.PingLocalTask;
import com.telnotia.byteChat.db.DBinitializer;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.interfaces.OnBackPressedListener;
import com.telnotia.byteChat.locale.LocaleUtil;
import com.telnotia.byteChat.locale.LocationTrigger;
import com.telnotia.byteChat.profile.UnifiedProfileFragment;
import com.telnotia.byteChat.settings.SettingInteraction;
import com.telnotia.byteChat.settings.SettingKey;
import com.telnotia.byteChat.socketComm.SocketServerService;
import com.telnotia.byteChat.utils.BatteryOptimizationHelper;
import com.telnotia.byteChat.utils.LocalBroadcast;
import com.telnotia.byteChat.utils.OLConstants;
import com.telnotia.byteChat.utils.PermissionHandler;
import com.telnotia.byteChat.utils.TimeUtil;
import com.telnotia.byteChat.wifiDirect.WiFiDirectUtils;
import com.telnotia.byteChat.wifiDirect.WifiDirectService;

import java.util.Locale;

/**
 * The listener interface lets PingLocalTask report the localhost check back through
 * onServerChecked.
 */
public class UnifiedActivity extends AppCompatActivity implements PingLocalTask.OnCheckServerListener {
    private static final String TAG = "UA";
    /**
     * Holds the application context rather than the activity, and stays null until the first
     * onCreate assigns it.
     */
    public static Context staticContext;
    Context context;
    Locale currentLocale;
    SettingInteraction setting;

    // for top bar
    private CardView topBarNavigationSetting;
    private CardView topBarNavigationMessage;
    PermissionHandler permissionHandler = null;

    // different fragment
    Fragment playerFragment = null;
    Fragment profileFragment = null;
    Fragment chatFragment = null;
    Fragment testFragment = null;
    Fragment restrictedFragment = null;
    // Variable Declarations
    boolean isInitiated = false;
    /**
     * Records the last name requested, even when the restricted fragment was shown in its place;
     * onBackPressed compares against it.
     */
    String currFragName = "";
    InternalFileHandler internalFileHandler;
    WiFiDirectUtils wiFiDirectUtils;

    BroadcastReceiver broadcastReceiverCantScheduleExactAlarms;
    LocalBroadcast localBroadcastCantScheduleExactAlarms;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setting = new SettingInteraction(this);
        // if its in full screen mode
        if (setting.getIsFullScreenMode().equals("T")) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
        context = this;
        // This placeholder layout stays up until permissions are granted, when
        // init_after_permission replaces it with activity_unified.
        setContentView(R.layout.initial_screen);
        // The receiver is set up before the permission check, so it is active even while
        // permissions are still pending; onDestroy unregisters it.
        setUpBroadcastReceiver();
        staticContext = getApplicationContext();
        Log.setContext(staticContext);
        // Request Permissions
        if (this.permissionHandler == null) {
            this.permissionHandler = new PermissionHandler(UnifiedActivity.this.context);
        }
        // A false result means nothing is missing, so setup runs now; otherwise setup waits for
        // onRequestPermissionsResult.
        if(!permissionHandler.requestMissingPermission()) {
            // if there is permission
            init_after_permission();
        }

        currentLocale = LocaleUtil.getCurrentLocale(context);

        Log.d(TAG, "in main end");

    }
    /**
     * Order matters here: the database is created before settings are written or read, and
     * activity_unified must be set before init_fragment_view looks up the menu buttons and the
     * fragment container.
     */
    private void init_after_permission(){

        new DBinitializer(context);

        wiFiDirectUtils = new WiFiDirectUtils(this);

        wiFiDirectUtils.turnOnWiFiLocation();

        Log.d(TAG, "init_after_permission");

        internalFileHandler = new InternalFileHandler(getApplicationContext());

        internalFileHandler.createRequiredSubDirectory();

        internalFileHandler.printInternalDirectoryTree();

        // Only starts the ping; its result arrives later in onServerChecked, which starts the
        // socket server if nothing answered.
        checkAndCreateServer();


        Intent wifiServiceIntent = new Intent(UnifiedActivity.this, WifiDirectService.class);
        startService(wifiServiceIntent);

        startService(new Intent(UnifiedActivity.this, CleanUpService.class));

        SettingKey.setDefaultValues(context);

        setContentView(R.layout.activity_unified);
        init_fragment_view();
        // Set last, so onResume records resume times only once the full layout and services exist.
        isInitiated = true;

        LocationTrigger.trigger(context);

        new SyncWrapper(context).startGenSync();
    }
    // connect UI fragment with code
    private void init_fragment_view(){

        // Chat is the first screen asked for, but with the main switch off the restricted fragment
        // appears instead.
        openFragment(UnifiedChatFragment.FragName);

        topBarNavigationSetting = findViewById(R.id.menuBtnSetting);
        topBarNavigationMessage = findViewById(R.id.menuBtnChat);

        topBarNavigationMessage.setOnClickListener(v -> {
            openFragment(UnifiedChatFragment.FragName);
        });
        topBarNavigationSetting.setOnClickListener(v -> {
            openFragment(UnifiedProfileFragment.FragName);
        });
    }
    /**
     * Example: with mainSwitch "off" and a profile request, currFragName becomes the profile name,
     * any profile instance is kept, and the shared restricted fragment is shown. With it "on", the
     * chat or profile fragment is used.
     */
    private void openFragment(String frag_name) {

        currFragName = frag_name;
        SettingDBShim settingDBShim = new SettingDBShim(context);
        Log.d(TAG, "mainSwitch:" + settingDBShim.getSetting("mainSwitch"));
        Fragment fragment = null;
        boolean is_on = settingDBShim.getSetting("mainSwitch").equals("on");

        // Any request other than profile drops the profile instance, so each visit to profile
        // builds a new one, while the chat and restricted instances are reused.
        if (!frag_name.equals(UnifiedProfileFragment.FragName) && profileFragment != null) profileFragment = null;


        if (!is_on){
            // if off then show restricted
            if(restrictedFragment==null)restrictedFragment = new UnifiedRestricted();
            fragment = restrictedFragment;
        } else if (frag_name.equals(UnifiedChatFragment.FragName)) {
            // if on them open respective fragment
            if (chatFragment == null) chatFragment = new UnifiedChatFragment();
            fragment = chatFragment;
        }else if(frag_name.equals(UnifiedProfileFragment.FragName)){
            if(profileFragment==null) profileFragment = new UnifiedProfileFragment();
            fragment = profileFragment;
        }

        // fragment stays null only when the switch is on and the name matches neither chat nor
        // profile; the container then keeps what it shows.
        if(fragment!=null) getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.unifiedFragmentContainer, fragment)
                .commit();


    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change of locale recreates the activity; other configuration changes keep the
        // running instance and its fragments.
        Locale updatedLocale = LocaleUtil.getCurrentLocale(context);
        if (!updatedLocale.equals(currentLocale)) {
            currentLocale = updatedLocale;
            recreate(); // Restart activity to apply the new locale
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        if(isInitiated){
            SettingDBShim settingDBShim = new SettingDBShim(context);
            // Stores the resume time as a millisecond timestamp string under "resumeTS".
            settingDBShim.setSetting("resumeTS", TimeUtil.getTimeStampMillisString());
            Log.d(TAG, "app resumed now ");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "on reuest permissionResult " + requestCode + " ");

        // Only request code 142 is handled, and only the first grant result is checked. On denial
        // the user is warned and missing permissions are requested again, unless the first was
        // denied for good.
        if (requestCode == PermissionHandler.REQUEST_CODE) {
            Log.d(TAG, " " + requestCode + " matched");
            // An empty grantResults array, as when the request was interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, " permission granted");
                init_after_permission();
            } else {
                Log.e(TAG, " permission denied");
                Toast.makeText(getApplicationContext(), "App will not work without these permissions!", Toast.LENGTH_SHORT).show();

                // Handle denied permission. One denied for good is answered at once with another
                // denial, so it is not asked again.
                if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    return;
                }
                if (this.permissionHandler == null) {
                    this.permissionHandler = new PermissionHandler(UnifiedActivity.this);
                }
                // Asks again for whatever is still missing; if nothing is missing by now, setup
                // runs directly.
                if(!permissionHandler.requestMissingPermission()) {
                    // if there is permission
                    init_after_permission();
                }

            }
        }

    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "back pressed from UA");
        boolean handled = false;
        // Only visible fragments that implement OnBackPressedListener are asked, and the first one
        // returning true ends the search.
        for(Fragment fragment: getSupportFragmentManager().getFragments()){
            if(fragment!=null && fragment.isVisible() && fragment instanceof OnBackPressedListener){
                handled = ((OnBackPressedListener) fragment).onBackPressed();
                if(handled) break;
            }
        }

        // Example: from profile, an unhandled back opens chat; a second back finds currFragName
        // equal to chat and falls through to the default, which leaves the activity.
        if(!handled) {
            if (!currFragName.equals(UnifiedChatFragment.FragName)) {
                openFragment(UnifiedChatFragment.FragName);
            } else super.onBackPressed();
        }

    }

    @Override
    public void onServerChecked(boolean isRunning) {
        if (isRunning) {
            Log.d(TAG, "Server is running on that port");
        } else {
            Log.d(TAG, "Server is not running on that port ");
            Intent serverServiceIntent = new Intent(UnifiedActivity.this, SocketServerService.class);
            startService(serverServiceIntent);
        }
    }
    private void checkAndCreateServer() {
        // The address is the device itself, so the check detects a server started earlier by this
        // app's own service.
        int port = OLConstants.PORT_NUMBER;
        String address = "localhost";
        new PingLocalTask(port, this).execute(address);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Clearing the cached fragments releases the instances openFragment kept for reuse.
        if(profileFragment!=null) profileFragment = null;
        if(restrictedFragment!=null) restrictedFragment = null;
        if(chatFragment!=null) chatFragment = null;
        // Unregistering here balances the receiver created in setUpBroadcastReceiver during
        // onCreate.
        unregisterLocalBroadcast();
    }

    /** key event from remote/TV key **/
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events for the four D-pad directions are consumed and rebroadcast as
        // "keyEvent" with a direction name; key-up events and all other keys go through the normal
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Handle left key press
                    LocalBroadcast.sendLocalBroadcast(context, "keyEvent", "keyId", "DPAD_LEFT");
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Handle right key press
                    LocalBroadcast.sendLocalBroadcast(context, "keyEvent", "keyId", "DPAD_RIGHT");
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Handle up key press
                    LocalBroadcast.sendLocalBroadcast(context, "keyEvent", "keyId", "DPAD_UP");
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Handle down key press
                    LocalBroadcast.sendLocalBroadcast(context, "keyEvent", "keyId", "DPAD_DOWN");
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void setUpBroadcastReceiver(){
        // The anonymous subclass supplies the handler that runs when
        // "event_cantScheduleExactAlarms" arrives: it checks battery optimization and shows a long
        // toast about it.
        localBroadcastCantScheduleExactAlarms = new LocalBroadcast(context) {
            @Override
            public void onReceiveInterface(String key, String data) {
                Log.d(TAG, ": NEW " + "event_cantScheduleExactAlarms" + " RECEIVED! key=" + key + " value=" + data);
                BatteryOptimizationHelper.checkBatteryOptimization(UnifiedActivity.this.context);// shall ask to remove restriction of background task
                Toast.makeText(UnifiedActivity.this.context, UnifiedActivity.this.context.getString(R.string.uf_bat_opt), Toast.LENGTH_LONG).show();
            }
        };
        // The returned receiver is kept in a field because unregisterLocalBroadcast needs the same
        // instance to remove it.
        broadcastReceiverCantScheduleExactAlarms = localBroadcastCantScheduleExactAlarms.createLocalBroadcastReceiver("event_cantScheduleExactAlarms", "key_cantScheduleExactAlarms");
    }

    private void unregisterLocalBroadcast(){
        // unregisterReceiver throws if the receiver was never registered or was already removed;
        // here such errors are only logged, so onDestroy always completes.
        try {
            // unregister broadcast receiver
            context.unregisterReceiver(broadcastReceiverCantScheduleExactAlarms);
        } catch (Exception e) {
            Log.e(TAG, "error while unregistering localbroadcast");
        }
    }
}
