/*
 * Robolectric tests of the main screen: each test opens the app through AppLauncher.launch, then
 * drives MainActivity with tab selections, clicks, EventBus posts, broadcasts and activity
 * results, and reads back views, toasts, started intents and SharedPreferences. Preferences a test
 * needs must be written before start, since the activity reads them on launch. start and idle are
 * package-visible because TodayTabTest imports them. The default Locale is restored after every
 * test because one test changes it.
 */
package com.garvavel.today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garvavel.modules.ble.BleConnectionCommand;
import com.garvavel.modules.ble.BluetoothLeServiceIW;
import com.garvavel.today.activity.MainActivity;
import com.garvavel.today.activity.SettingBleActivity;
import com.garvavel.today.activity.SettingsActivity;
import com.garvavel.today.common.CommonUtils;
import com.garvavel.today.common.SharedPreferencesUtils;
import com.garvavel.today.fragments.IQOSFragment;
import com.garvavel.today.fragments.RecordFragment;
import com.garvavel.today.fragments.TodayFragment;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Strings from the application give the expected toast and label texts, and its preferences
     * are the ones the activity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The cast holds only while the launch intent names MainActivity; otherwise it throws
     * ClassCastException.
     */
    static MainActivity start() {
        return (MainActivity) AppLauncher.launch();
    }

    /**
     * Runs every task already due on the main looper without moving the clock; tab changes,
     * results and broadcasts are checked only after it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void startShowsTodayTabAndAsksForLocation() {
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(shown(activity) instanceof TodayFragment);
        assertEquals("Today", text(activity, R.id.titlebar));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_lastsmokingtime).getVisibility());
        // Only the first permission of the latest request is checked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 0 with one denied result must bring up the permission toast.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.home_ble_require_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsReplaceFragmentSetTitleAndSaveIndex() {
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        // The new fragment, the title and the saved index are checked only after the looper runs.
        idle();
        assertTrue(shown(activity) instanceof RecordFragment);
        assertEquals("Record", text(activity, R.id.titlebar));
        assertEquals(1, SharedPreferencesUtils.getHomeMenuLastIndexPreference(context));

        tabs.getTabAt(3).select();
        idle();
        assertTrue(shown(activity) instanceof IQOSFragment);
        assertEquals("My device", text(activity, R.id.titlebar));

        // Returning from settings on the My device tab rebuilds it.
        Fragment before = shown(activity);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Settings is started for result; this call takes it off the recorded list.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(activity).receiveResult(settings, 0, null);
        idle();
        assertTrue(shown(activity) instanceof IQOSFragment);
        // Identity comparison: a new IQOSFragment must have replaced the one held before settings
        // opened, even though the result was canceled with no data.
        assertTrue(before != shown(activity));
    }

    @Test
    public void todayMyDeviceIconSwitchesTab() {
        MainActivity activity = start();
        activity.findViewById(R.id.iv_mydevice).performClick();
        idle();
        assertTrue(shown(activity) instanceof IQOSFragment);
    }

    @Test
    public void bleAreaAndExtraOpenBleSettings() {
        MainActivity activity = start();
        activity.findViewById(R.id.ll_gotoblesetting).performClick();
        assertEquals(SettingBleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Intent intent = new Intent(context, MainActivity.class).putExtra("ble_setting", true);
        // Built from the intent directly, not through AppLauncher, so the EventBus is not reset
        // and no services are created; setup alone must open BLE settings because of the
        // ble_setting extra.
        MainActivity other = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(SettingBleActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        MainActivity activity = start();
        // No time is advanced between the presses, so the second lands inside the window: the
        // first only toasts, the second finishes.
        activity.onBackPressed();
        assertEquals(context.getString(R.string.main_backkey_press), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bleCommandsAndBroadcastsChangeStatus() {
        MainActivity activity = start();
        ImageView image = activity.findViewById(R.id.iv_blestatus);
        String on = context.getString(R.string.home_status_ble_connect);
        String off = context.getString(R.string.home_status_ble_disconnect);

        // No idle follows the posts, so the subscriber must run during post on this main thread
        // for the label to change.
        EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Status_Response).setStatus(true));
        assertEquals(on, text(activity, R.id.tv_blestatus));
        assertEquals(R.drawable.ble_on, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The connection flag is static, so it outlives this instance; the Disconnect below must
        // clear it.
        assertTrue(MainActivity.getBleConnection());

        EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Bluetooth_Off));
        assertEquals(off, text(activity, R.id.tv_blestatus));
        assertEquals(R.drawable.ble_off, shadowOf(image.getDrawable()).getCreatedFromResId());

        EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Connect));
        assertEquals(on, text(activity, R.id.tv_blestatus));
        EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Disconnect));
        assertEquals(off, text(activity, R.id.tv_blestatus));
        assertFalse(MainActivity.getBleConnection());

        // With no device connected, a false status resets the stored battery and holder status.
        SharedPreferencesUtils.setLastPocketBatteryPreference(context, 50);
        // With status false the stored pocket battery goes from 50 back to -1.
        EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Status_Response).setStatus(false));
        assertEquals(off, text(activity, R.id.tv_blestatus));
        assertEquals(-1, SharedPreferencesUtils.getLastPocketBatteryPreference(context));

        // Reaches the receiver the activity registered; Robolectric delivers it on the main
        // looper, hence idle.
        context.sendBroadcast(new Intent(BluetoothLeServiceIW.ACTION_GATT_SERVICES_DISCOVERED));
        idle();
        assertEquals(on, text(activity, R.id.tv_blestatus));
        context.sendBroadcast(new Intent(BluetoothLeServiceIW.ACTION_GATT_SERVICES_ERROR));
        idle();
        assertEquals(off, text(activity, R.id.tv_blestatus));

        // Coming back to the screen again leaves one registration, so a broadcast is handled once.
        new Instrumentation().callActivityOnPause(activity);
        new Instrumentation().callActivityOnResume(activity);
        // Counts only receivers whose class is declared inside MainActivity, so receivers of other
        // components do not change the result.
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver.getClass().getEnclosingClass() == MainActivity.class).count());
    }

    @Test
    public void lastSmokingTimeLabel() {
        long now = System.currentTimeMillis();
        // (24*60+61)*60+1 = 90061 seconds = 86400 + 3661, that is 1 day 01:01:01 ago.
        SharedPreferencesUtils.setLastSmokingTimePreference(context, now - ((24 * 60 + 61) * 60 + 1) * 1000L);
        MainActivity activity = start();
        // The last seconds digit is left open because time passes before the launch; the label
        // itself is the failure message.
        assertTrue(text(activity, R.id.tv_lastsmokingtime), text(activity, R.id.tv_lastsmokingtime).startsWith("Last smoking 1 days 01:01:0"));

        // 7500 seconds is 02:05:00; under a day no day part appears.
        SharedPreferencesUtils.setLastSmokingTimePreference(context, now - (2 * 3600 + 5 * 60) * 1000L);
        activity = start();
        assertTrue(text(activity, R.id.tv_lastsmokingtime).startsWith("Last smoking 02:05:0"));

        // An hour in the future shows as 00:00:00 ago, not negative, and the label stays visible.
        SharedPreferencesUtils.setLastSmokingTimePreference(context, now + 3600 * 1000L);
        activity = start();
        assertEquals("Last smoking 00:00:00 ago", text(activity, R.id.tv_lastsmokingtime));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_lastsmokingtime).getVisibility());
    }

    @Test
    public void priceAndUnitDefaultByLanguage() {
        // Each case: language code, expected default price as String.valueOf prints it, and
        // expected currency unit as a Unicode escape.
        String[][] cases = {{"ko", "4500.0", "\uc6d0"}, {"ja", "500.0", "\u5186"}, {"it", "10.0", "\u20ac"}, {"ru", "10.0", "\u20bd"}, {"en", "10.0", "$"}};
        for (String[] c : cases) {
            // Set before start because the defaults are chosen during launch; each case must
            // replace the values of the one before it within this single test.
            Locale.setDefault(new Locale(c[0]));
            start();
            assertEquals(c[0], c[1], String.valueOf(CommonUtils.getTobaccoAPrice()));
            assertEquals(c[0], c[2], CommonUtils.getPriceUnit());
        }
    }
}
