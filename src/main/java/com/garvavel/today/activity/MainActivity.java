/*
 * Runs the home screen: a four-tab bottom bar that swaps one fragment into a container, a toolbar
 * whose title follows the tab, and a header showing Bluetooth status and the time since the last
 * recorded smoke. Connection state arrives two ways, as GATT broadcasts handled by the receiver
 * and as BleConnectionCommand events on EventBus, and both write the same status text. Device data
 * and connection events go only to the fragment of the selected tab. Startup loads stored
 * preferences into static fields of Constants and CommonUtils. Results from the settings,
 * Bluetooth settings and billing screens rebuild fragments.
 */
package com.garvavel.today.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garvavel.modules.ble.BleConnectionCommand;
import com.garvavel.modules.ble.BleServiceIW;
import com.garvavel.modules.ble.BleUtilsIW;
import com.garvavel.modules.ble.BluetoothLeServiceIW;
import com.garvavel.today.R;
import com.garvavel.today.TodayApplication;
import com.garvavel.today.common.CommonUtils;
import com.garvavel.today.common.Constants;
import com.garvavel.today.common.Logger;
import com.garvavel.today.common.SharedPreferencesUtils;
import com.garvavel.today.database.DatabaseBLEDevice;
import com.garvavel.today.event.OnBleMultiConnectionEvent;
import com.garvavel.today.event.OnDeviceDataEvent;
import com.garvavel.today.event.OnUpdateSmokingCount;
import com.garvavel.today.fragments.HabitFragment;
import com.garvavel.today.fragments.IQOSFragment;
import com.garvavel.today.fragments.RecordFragment;
import com.garvavel.today.fragments.TodayFragment;
import com.garvavel.today.fragments.ViewMapFragment;
import com.garvavel.today.notification.NotificationController;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the Today fragment's callback interface, so that fragment can switch tabs, refresh
 * the elapsed-time header and update the notification through this activity.
 */
public class MainActivity extends BaseActivity implements TodayFragment.TodayFragmentOnClickMyDeviceListener {
    private TabLayout tabLayout;
    private LinearLayout container;
    private String[] bottom_array;    //하단 메뉴 문자열
    private LinearLayout ll_gotoblesetting;
    private TextView blestatus, lastSmokingTime;
    private ViewMapFragment mapFm;
    private RecordFragment recordFm;
    private HabitFragment habitFm;
    private IQOSFragment iqosFm;
    private ImageView bleStatusImage;
    /**
     * Static, so getBleConnection reports the last state set by any instance; only the EventBus
     * command handler writes it, not the broadcast receiver.
     */
    private static boolean bleConnection = false;

    private TodayApplication application;

    /**
     * Request codes tell onActivityResult which screen returned; REQUEST_BILLING_ACTIVITY has no
     * branch there, and billing results are detected through a CommonUtils flag instead.
     */
    private static final int REQUEST_BLESETTING_ACTIVITY = 1001;
    private static final int REQUEST_SETTING_ACTIVITY = 1000;
    public static final int REQUEST_BILLING_ACTIVITY = 1002;

    @Override
    public void onTodayOnClickMyDevice() {
        // Selecting the tab fires tabSelectedListener, which builds the device fragment, saves the
        // index and redraws the title; getTabAt returns null if no tab has that index.
        TabLayout.Tab tab = tabLayout.getTabAt(Constants.HOME_TABMENU_MYDEVICE);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void updatelastSmokingTime() {
        updateLastSmokingCalculateTime();
    }

    @Override
    public void updateCleanNotification() {
        mNotificationController.updateHolderCleanNotification(NotificationController.State.HOLDER_CLEAN);
    }

    /**
     * Plain holder of a tab's position, title and icon resource; its fields are package-visible
     * and are set only in the constructor.
     */
    public static class MenuType {
        int index = 0;
        String title = "";
        int drawable = 0;

        public MenuType(int index, String title, int drawable) {
            this.index = index;
            this.title = title;
            this.drawable = drawable;
        }

        public int getIndex() {
            return index;
        }

        public String getTitle() {
            return title;
        }

        public int getDrawable() {
            return drawable;
        }
    }

    public List<MenuType> menus = new ArrayList<>();

    private TodayFragment todayFm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The cast holds only if the manifest names TodayApplication as the application class;
        // application is later asked whether all devices are disconnected.
        application = (TodayApplication) getApplicationContext();
        toolbar = findViewById(R.id.toolbar);
        titlebar = toolbar.findViewById(R.id.titlebar);
        bottom_array = getResources().getStringArray(R.array.home_bottom_menu_string);
        container = findViewById(R.id.fragment_container);
        tabLayout = findViewById(R.id.tabLayout);
        lastSmokingTime = findViewById(R.id.tv_lastsmokingtime);
        // The selected state is what lets marquee scrolling run if the layout enables it; it is
        // set the same way on the status text below.
        lastSmokingTime.setSelected(true);

        blestatus = findViewById(R.id.tv_blestatus);
        blestatus.setSelected(true);
        bleStatusImage = findViewById(R.id.iv_blestatus);
        ll_gotoblesetting = findViewById(R.id.ll_gotoblesetting);
        // Tapping the status header opens Bluetooth settings for a result, so onActivityResult can
        // refresh the device images when that screen closes.
        ll_gotoblesetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingBleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_BLESETTING_ACTIVITY);
            }
        });

        // Reaches only the first TodayFragment through initBottomMenu; tab changes later always
        // pass false.
        boolean state = getIntent().getBooleanExtra("addstate", false);

        updateLastSmokingCalculateTime();
        initBottomMenu(state);
        // Runs after initBottomMenu, but fragment commits are asynchronous, so the Constants date
        // fields are filled before any fragment view is built.
        initGolbalValue();
        initPriceInformation();

        // The permission is requested only when missing; the answer arrives in
        // onRequestPermissionsResult with request code 0.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }

        // This launch has no request code, so its return does not reach the
        // REQUEST_BLESETTING_ACTIVITY branch of onActivityResult.
        if (getIntent().getBooleanExtra("ble_setting", false)) {
            Intent intent = new Intent(this, SettingBleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        // Used by updateCleanNotification when the Today fragment calls back.
        mNotificationController = new NotificationController(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // Registered once here and unregistered in onDestroy, so a broadcast is handled once.
        registerReceiver(broadcastReceiver, BleUtilsIW.makeGattUpdateIntentFilter());

    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, while unregistering happens only in
        // onDestroy, so this guard prevents a second register call, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Maps GATT broadcast actions to a connected or disconnected display; a service-discovery
     * error counts as a disconnect, and unlisted actions are ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeServiceIW.ACTION_GATT_CONNECTED.equals(action) ||
                    BluetoothLeServiceIW.ACTION_GATT_CONNECTED_STATE.equals(action)) {
                displayConnectionStatus(true);
            } else if (BluetoothLeServiceIW.ACTION_GATT_DISCONNECTED.equals(action) ||
                    BluetoothLeServiceIW.ACTION_GATT_DISCONNECTED_STATE.equals(action) ||
                    BluetoothLeServiceIW.ACTION_GATT_INTERNAL_DISCONNECTED.equals(action)) {
                displayConnectionStatus(false);
            } else if (BluetoothLeServiceIW.ACTION_GATT_SERVICES_ERROR.equals(action)) {
                displayConnectionStatus(false);
            } else if (BluetoothLeServiceIW.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                displayConnectionStatus(true);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Asks the BLE layer for its current state; the answer comes back as a Status_Response
        // handled by onBleConnectionCommandEvent, which also receives this request itself and
        // ignores it.
        EventBus.getDefault().post(new BleConnectionCommand(BleConnectionCommand.Command.Status_Request));

        // Refreshed on each resume because the header's elapsed time is computed once per call and
        // does not tick on its own.
        updateLastSmokingCalculateTime();

        // A new Handler on the main thread runs this once, 3000 ms after each resume; it is not
        // cancelled if the activity pauses or closes first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Trigger event to Firebase in-App message
                FirebaseInAppMessaging.getInstance().triggerEvent("main_open");

                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                // On failure the exception is logged and the callback returns
                                // before reading the result, because getResult throws on a failed
                                // task.
                                if (!task.isSuccessful()) {
                                    Logger.w(TAG, "getInstanceId failed " + task.getException());
                                    return;
                                }

                                // Get new Instance ID token
                                String token = task.getResult().getToken();
                            }
                        });
            }
        }, 3000);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onStart.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Matches the single registerReceiver call in onCreate; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
        // The BLE service is stopped only when no device is saved in the database; with at least
        // one saved device it keeps running after the activity is gone.
        DatabaseBLEDevice db = new DatabaseBLEDevice(getApplicationContext());
        if (db.getAll().size() == 0) {
            stopService(new Intent(MainActivity.this, BleServiceIW.class));
        }
        db.close();
    }

    /**
     * Time of the first back press in the current two-second window; 0 means no press yet.
     */
    private long backKeyPressedTime = 0;
    private Toast toast;

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. Example: a press at t=10,000 ms stores that time and
        // shows the hint; a second at 11,500 is within 12,000, so the toast is cancelled and the
        // activity finishes, while a second at 12,500 starts a new window instead.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            toast = Toast.makeText(getApplicationContext(), R.string.main_backkey_press, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // Reached only when the first check failed, so toast was created by an earlier press.
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            toast.cancel();
            finish();
        }

    }

    private FirebaseAnalytics mFirebaseAnalytics;
    private NotificationController mNotificationController;
    /**
     * Uses the default locale; initGolbalValue relies on this pattern putting year, month and day
     * at offsets 0, 5 and 8.
     */
    private SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Builds the fragment for index, shows it, then selects the matching tab and redraws the
     * toolbar; any index outside the four constants falls back to a Today fragment.
     */
    public void initFragement(int index, boolean addstate) {

        if (index == Constants.HOME_TABMENU_TODAY) {
            // The initial Today fragment gets true and the addstate flag, while one created by tab
            // selection gets false and false.
            todayFm = new TodayFragment(this, true, addstate, this);
            replaceFragment(todayFm);
        } else if (index == Constants.HOME_TABMENU_CHART) {
            recordFm = new RecordFragment();
            replaceFragment(recordFm);
        } else if (index == Constants.HOME_TABMENU_HABIT) {
            habitFm = new HabitFragment();
            replaceFragment(habitFm);
        } else if (index == Constants.HOME_TABMENU_MYDEVICE) {
            iqosFm = new IQOSFragment();
            replaceFragment(iqosFm);
        } else {
            todayFm = new TodayFragment(this, true, addstate, this);
            replaceFragment(todayFm);
        }

        // Called from initBottomMenu before the listener is attached, so this select does not run
        // tabSelectedListener and the fragment is not replaced twice; an index with no tab makes
        // getTabAt return null here.
        tabLayout.getTabAt(index).select();
        drawActionBarTitleMenu(index);
    }

    /**
     * Every selection creates a new fragment instead of reusing the old one, so each tab starts
     * fresh; reselection and unselection do nothing.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int index = tab.getPosition();
            drawActionBarTitleMenu(index);

            if (index == Constants.HOME_TABMENU_TODAY) {
                todayFm = new TodayFragment(MainActivity.this, false, false, MainActivity.this);
                replaceFragment(todayFm);
            } else if (index == Constants.HOME_TABMENU_CHART) {
                recordFm = new RecordFragment();
                replaceFragment(recordFm);
            } else if (index == Constants.HOME_TABMENU_HABIT) {
                habitFm = new HabitFragment();
                replaceFragment(habitFm);
            } else if (index == Constants.HOME_TABMENU_MYDEVICE) {
                iqosFm = new IQOSFragment();
                replaceFragment(iqosFm);
            } else {
                todayFm = new TodayFragment(MainActivity.this, false, false, MainActivity.this);
                replaceFragment(todayFm);
            }
            // Persists the chosen position on each selection.
            SharedPreferencesUtils.setHomeMenuLastIndexPreference(MainActivity.this, index);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Rebuilds the four tabs from scratch; the listener is removed first and added back last, so
     * neither the tabs added here nor the select in initFragement trigger a fragment swap or a
     * preference write.
     */
    private void initBottomMenu(boolean state) {

        if (tabLayout != null) {
            tabLayout.removeAllTabs();
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        }

        // Tab order must match the Constants indexes used by initFragement and the listener; the
        // fourth tab uses the tab5 layout.
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.home_view_tab1));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.home_view_tab2));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.home_view_tab3));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.home_view_tab5));

        // The stored tab index is read, but the first tab is always opened
        SharedPreferencesUtils.getHomeMenuLastIndexPreference(this);
        initFragement(Constants.HOME_TABMENU_TODAY, state);

        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    private void drawActionBarTitleMenu(int index) {
        // Clearing first keeps inflateMenu from adding another copy of the items on each tab
        // change.
        toolbar.getMenu().clear();

        // An index outside the four constants leaves the previous title in place.
        if (index == Constants.HOME_TABMENU_TODAY) {
            titlebar.setText(getResources().getString(R.string.home_tab_label1));
        } else if (index == Constants.HOME_TABMENU_CHART) {
            titlebar.setText(getResources().getString(R.string.home_tab_label2));
        } else if (index == Constants.HOME_TABMENU_HABIT) {
            titlebar.setText(getResources().getString(R.string.home_tab_label3));
        } else if (index == Constants.HOME_TABMENU_MYDEVICE) {
            titlebar.setText(getResources().getString(R.string.home_tab_label5));
        }

        toolbar.inflateMenu(R.menu.menu_home);

        // Every menu item opens settings, whichever item was tapped.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_SETTING_ACTIVITY);
                return true;
            }
        });
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // commitAllowingStateLoss avoids IllegalStateException when this runs after
        // onSaveInstanceState, such as from an event handler or onActivityResult; a transaction
        // committed then is not part of the saved state.
        transaction.commitAllowingStateLoss();
    }

    @Subscribe
    public void onBleConnectionCommandEvent(BleConnectionCommand cmd) {
        if (cmd == null) {
            throw new InvalidParameterException();
        }

        // Status_Request and any other command without a case fall through with no effect.
        switch (cmd.getCommand()) {
            case Status_Response:
                Logger.d(TAG, "Status_Response status : " + cmd.getStatus());
                if (cmd.getStatus()) {
                    blestatus.setText(R.string.home_status_ble_connect);
                    bleStatusImage.setImageResource(R.drawable.ble_on);
                    bleConnection = true;
                } else {
                    // A false status still shows connected while the application reports that not
                    // every device is disconnected; only when all are disconnected are the stored
                    // pocket battery and holder status reset to -1.
                    if (!application.getAllDevicesDisConnected()) {
                        blestatus.setText(R.string.home_status_ble_connect);
                        bleStatusImage.setImageResource(R.drawable.ble_on);
                        bleConnection = true;
                    } else {
                        blestatus.setText(R.string.home_status_ble_disconnect);
                        bleStatusImage.setImageResource(R.drawable.ble_off);
                        bleConnection = false;
                        SharedPreferencesUtils.setLastPocketBatteryPreference(this, -1);
                        SharedPreferencesUtils.setLastHolderStatusPreference(this, -1);
                    }
                }
                break;
            case Connect:
                blestatus.setText(R.string.home_status_ble_connect);
                bleStatusImage.setImageResource(R.drawable.ble_on);
                bleConnection = true;
                break;
            case Disconnect:
                Logger.d(TAG, "Disconnect status : " + cmd.getStatus());
                blestatus.setText(R.string.home_status_ble_disconnect);
                bleStatusImage.setImageResource(R.drawable.ble_off);
                bleConnection = false;
                break;
            case Bluetooth_Off:
                blestatus.setText(R.string.home_status_ble_disconnect);
                bleStatusImage.setImageResource(R.drawable.ble_off);
                bleConnection = false;
                break;
        }
    }

    @Subscribe
    public void OnDeviceDataEvent(OnDeviceDataEvent event) {
        // Only the selected tab's fragment gets the data; the Today and device fragment fields are
        // set whenever their tab is selected, through initFragement or the listener.
        if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_TODAY) {
            todayFm.setDeviceDataEvent(event);
        } else if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_MYDEVICE) {
            iqosFm.setDeviceDataEvent(event);
        }

        // The elapsed-time header is recomputed only when the event asks for a list update.
        if (event.getUpdateListView()) {
            updateLastSmokingCalculateTime();
        }

        // Each event stores either the holder status or the pocket battery value, chosen by
        // getIsStatus, never both.
        if (event.getIsStatus()) {
            SharedPreferencesUtils.setLastHolderStatusPreference(this, event.getHolder_status());
        } else {
            SharedPreferencesUtils.setLastPocketBatteryPreference(this, event.getPocker_battery());
        }

    }

    @Subscribe
    public void OnBleMultiConnectionEvent(OnBleMultiConnectionEvent event) {
        // Same routing as OnDeviceDataEvent; the chart and habit tabs are not told.
        if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_TODAY) {
            todayFm.updateIqosImage();
        } else if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_MYDEVICE) {
            iqosFm.updateIqosImage();
        }
    }

    @Subscribe
    public void OnUpdateSmokingCount(OnUpdateSmokingCount event) {
        // Only the my-device tab receives the count; on other tabs the event is dropped.
        if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_MYDEVICE) {
            iqosFm.updateSmokingCount(event);
        }
    }

    /**
     * Used by the broadcast receiver; unlike onBleConnectionCommandEvent it changes only the text,
     * not the icon or the static bleConnection flag.
     */
    private void displayConnectionStatus(boolean conn) {
        Logger.d(TAG, "displayConnectionStatus() conn : " + conn);

        if (conn) {
            blestatus.setText(R.string.home_status_ble_connect);
        } else {
            // A disconnect for one device still shows connected while another stays connected; the
            // stored battery and holder values are reset only when all are disconnected.
            if (application.getAllDevicesDisConnected()) {
                blestatus.setText(R.string.home_status_ble_disconnect);
                SharedPreferencesUtils.setLastPocketBatteryPreference(this, -1);
                SharedPreferencesUtils.setLastHolderStatusPreference(this, -1);
            } else {
                blestatus.setText(R.string.home_status_ble_connect);
            }
        }
    }

    public static boolean getBleConnection() {
        return bleConnection;
    }

    /**
     * Shows the time since the stored last-smoking timestamp. Example: an interval of 90,061,000
     * ms gives day 1, hour 1, min 1, sec 1 and uses the format with days; under one day the
     * shorter format drops days. A stored 0 means no timestamp and hides the view.
     */
    private void updateLastSmokingCalculateTime() {
        long currenttime = System.currentTimeMillis();
        long beforetime = SharedPreferencesUtils.getLastSmokingTimePreference(this);

        if (beforetime != 0) {
            long interval = currenttime - beforetime;

            // A zero or negative interval, as when the clock is behind the stored time, shows
            // zeros instead of negative parts.
            if (interval > 0) {
                int millisPerSecond = 1000;
                int sec = (int) ((interval / millisPerSecond) % 60);
                int min = (int) ((interval / (60 * millisPerSecond)) % 60);
                int hour = (int) ((interval / (60 * 60 * millisPerSecond)) % 24);
                // Each divisor is an int product, the largest being 86,400,000, which fits in int
                // and is promoted to long for the division.
                int day = (int) (interval / (24 * 60 * 60 * millisPerSecond));

                if (day > 0) {
                    lastSmokingTime.setText(String.format(getString(R.string.main_last_smokingtime_day), day, hour, min, sec));
                } else {
                    lastSmokingTime.setText(String.format(getString(R.string.main_last_smokingtime), hour, min, sec));
                }
                lastSmokingTime.setVisibility(View.VISIBLE);

            } else {
                lastSmokingTime.setText(String.format(getString(R.string.main_last_smokingtime), 0, 0, 0));
                lastSmokingTime.setVisibility(View.VISIBLE);
            }
        } else {
            lastSmokingTime.setVisibility(View.GONE);
        }
    }

    /**
     * Fills static date fields in Constants from the stored start date and today's date, each
     * split into year, zero-based month, day and week of year.
     */
    private void initGolbalValue() {
        Calendar cal = Calendar.getInstance();
        Constants.startTobaccoDate = SharedPreferencesUtils.getStartSmokingTimePreference(this);
        if (Constants.startTobaccoDate != null) {
            // The offsets assume the stored start date uses the same yyyy.MM.dd layout as
            // sdf_date; any other layout makes parseInt throw NumberFormatException or substring
            // throw StringIndexOutOfBoundsException.
            Constants.startTobaccoYear = Integer.parseInt(Constants.startTobaccoDate.substring(0, 4));
            // Minus one because Calendar months start at 0.
            Constants.startTobaccoMonth = Integer.parseInt(Constants.startTobaccoDate.substring(5, 7)) - 1;
            Constants.startTobaccoDay = Integer.parseInt(Constants.startTobaccoDate.substring(8, 10));
            // cal.set keeps the time of day from getInstance; WEEK_OF_YEAR follows the default
            // locale's first day of week and minimal days in the first week.
            cal.set(Constants.startTobaccoYear, Constants.startTobaccoMonth, Constants.startTobaccoDay);
            Constants.startTobaccoWeek = cal.get(Calendar.WEEK_OF_YEAR);
        }

        Constants.lastTobaccoDate = sdf_date.format(System.currentTimeMillis());
        if (Constants.lastTobaccoDate != null) {
            Constants.lastTobaccoYear = Integer.parseInt(Constants.lastTobaccoDate.substring(0, 4));
            Constants.lastTobaccoMonth = Integer.parseInt(Constants.lastTobaccoDate.substring(5, 7)) - 1;
            Constants.lastTobaccoDay = Integer.parseInt(Constants.lastTobaccoDate.substring(8, 10));
            cal.set(Constants.lastTobaccoYear, Constants.lastTobaccoMonth, Constants.lastTobaccoDay);
            Constants.lastTobaccoWeek = cal.get(Calendar.WEEK_OF_YEAR);
        }

    }

    /**
     * Resolves the price of one unit and its currency label, from the stored preference first and
     * otherwise from a default picked by the device language, and hands both to static state in
     * CommonUtils.
     */
    private void initPriceInformation() {
        float price = -1;
        String priceUnit;

        price = SharedPreferencesUtils.getTobaccoOnePricePreference(this);
        // -1 marks no stored price, so a stored price of exactly -1 also falls back to the
        // language default.
        if (price == -1) {
            if (Locale.getDefault().getLanguage().equals("ko")) {
                price = 4500.0F;
            } else if (Locale.getDefault().getLanguage().equals("ja")) {
                price = 500.0F;
            } else {
                price = 10.0F;
            }
        }

        CommonUtils.setTobaccoAPrice(price);

        priceUnit = SharedPreferencesUtils.getTobaccoOnePriceUnitPreference(this);
        // Null and empty both count as unset; languages other than the four listed get a dollar
        // sign.
        if (priceUnit == null || priceUnit.isEmpty()) {
            if (Locale.getDefault().getLanguage().equals("ko")) {
                priceUnit = "\uc6d0";
            } else if (Locale.getDefault().getLanguage().equals("ja")) {
                priceUnit = "\u5186";
            } else if (Locale.getDefault().getLanguage().equals("it")) {
                priceUnit = "\u20ac";
            } else if (Locale.getDefault().getLanguage().equals("ru")) {
                priceUnit = "\u20bd";
            } else {
                priceUnit = "$";
            }
        }

        CommonUtils.setPriceUnit(priceUnit);
    }

    private void requestLocationPermission() {
        String[] permissionList = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Request code 0 is the one onRequestPermissionsResult checks for.
        requestPermissions(permissionList, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // An empty result array, as when the request is interrupted, is treated like a denial
            // and shows the toast.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                Toast.makeText(this, R.string.home_ble_require_permission, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Refreshes the selected tab's fragment according to which screen returned, then checks the
     * billing flag whatever the request code; each CommonUtils flag is cleared after it is
     * handled, so the rebuild happens once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTING_ACTIVITY) {
            // The chart fragment is rebuilt only when settings changed the price and the chart tab
            // is selected, but the flag is cleared in both cases.
            if (CommonUtils.getChangePrice()) {
                if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_CHART) {
                    recordFm = new RecordFragment();
                    replaceFragment(recordFm);
                }
                CommonUtils.setChangePrice(false);
            }
            // The my-device fragment is rebuilt after any return from settings, whether or not
            // anything changed.
            if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_MYDEVICE) {
                iqosFm = new IQOSFragment();
                replaceFragment(iqosFm);
            }
        } else if (requestCode == REQUEST_BLESETTING_ACTIVITY) {
            // The Today fragment is updated in place rather than replaced.
            if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_TODAY) {
                todayFm.updateIqosImage();
            } else if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_MYDEVICE) {
                iqosFm = new IQOSFragment();
                replaceFragment(iqosFm);
            }
        }

        if (CommonUtils.getChangeBillingCompleted()) {
            if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_TODAY) {
                // Built with the no-argument constructor, unlike the Today fragments made in
                // initFragement and the tab listener.
                todayFm = new TodayFragment();
                replaceFragment(todayFm);
            } else if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_MYDEVICE) {
                iqosFm = new IQOSFragment();
                replaceFragment(iqosFm);
            } else if (tabLayout.getSelectedTabPosition() == Constants.HOME_TABMENU_CHART) {
                recordFm = new RecordFragment();
                replaceFragment(recordFm);
            }
            CommonUtils.setChangeBillingCompleted(false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
