/*
 * Robolectric tests of the Today tab and the screens it opens, using start and idle from
 * MainActivityTest. Rows are written to DatabaseTobacco before a launch because the activity loads
 * the list on start. The tests then check the list, the progress arc, the add dialog with its
 * notification, stored count and widget, the day view, the daily goal screen and the clean
 * threshold in settings. row and content read views out of adapters and out of screens by child
 * position.
 */
package com.garvavel.today;

import static com.garvavel.today.MainActivityTest.idle;
import static com.garvavel.today.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavel.today.activity.IntroCounter;
import com.garvavel.today.activity.MainActivity;
import com.garvavel.today.activity.SettingsActivity;
import com.garvavel.today.activity.ViewTobaccoDataActivity;
import com.garvavel.today.common.SharedPreferencesUtils;
import com.garvavel.today.database.DatabaseTobacco;
import com.garvavel.today.fragments.TodayFragment;
import com.garvavel.today.views.CustomProgress;
import com.garvavel.today.widget.TodayWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TodayTabTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Day keys in yyyy.MM.dd under the default locale; insert stores them and the day view's
     * viewdata extra is compared against them.
     */
    private final SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Writes one row for the current time moved back daysAgo days with the given hour and minute;
     * seconds and milliseconds stay those of now. Rows must be inserted before start, since the
     * activity reads the database on launch.
     */
    private void insert(int daysAgo, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        DatabaseTobacco db = new DatabaseTobacco(context);
        db.open();
        db.insertTobaccoData(context, calendar.getTimeInMillis(), sdf_date.format(calendar.getTime()), hour / 2, 1, 0, 2026);
        db.close();
    }

    private static String row(ListAdapter adapter, int position, int textId) {
        return ((TextView) adapter.getView(position, null, null).findViewById(textId)).getText().toString();
    }

    private static View content(Activity activity, int index) {
        // The first child of the content frame is the layout's root; index picks among its direct
        // children.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    @Test
    public void todayListHoldsTodaysEntriesNewestFirst() throws ReflectiveOperationException {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_emptylist).getVisibility());

        insert(0, 9, 30);
        insert(0, 8, 0);
        // Yesterday's row is stored but must not appear: the list below holds 2, not 3.
        insert(1, 10, 0);
        // A fresh launch reloads the list; the activity started above does not see rows inserted
        // after it.
        activity = start();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lv_list)).getAdapter();
        assertEquals(2, adapter.getCount());
        // Newest first: 09:30 is on top and numbered 2, so the number counts from the oldest entry
        // of the day.
        assertEquals("2", row(adapter, 0, android.R.id.text1));
        assertEquals("09:30", row(adapter, 0, android.R.id.text2));
        assertEquals("1", row(adapter, 1, android.R.id.text1));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_emptylist).getVisibility());
        // The arc's private mProgress field is read through reflection and must equal today's
        // count, 2.
        Field progress = CustomProgress.class.getDeclaredField("mProgress");
        progress.setAccessible(true);
        assertEquals(2, progress.getInt(activity.findViewById(R.id.arc_progress)));
    }

    @Test
    public void addSmokingStoresCountsNotifiesAndUpdatesWidget() {
        // Registers one widget instance for TodayWidgetProvider so its views can be read back
        // after the add.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        // Clean threshold 1 and smoking count 9: after one add a notification is posted and the
        // count drops to 0.
        SharedPreferencesUtils.setNumberOfCleanCountPreference(context, 1);
        SharedPreferencesUtils.setNumberOfSmokingCountPreference(context, 9);
        MainActivity activity = start();

        activity.findViewById(R.id.iv_addtobacco).performClick();
        // The add icon opens a dialog; its OK button stores the entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_list)).getAdapter().getCount());
        long last = SharedPreferencesUtils.getLastSmokingTimePreference(context);
        assertTrue(last > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_lastsmokingtime).getVisibility());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, SharedPreferencesUtils.getNumberOfSmokingCountPreference(context));
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
        assertEquals("Today 1", ((TextView) widget.findViewById(R.id.widget_count)).getText().toString());

        // A later stored time stays; below the threshold nothing is posted.
        SharedPreferencesUtils.setLastSmokingTimePreference(context, last + 3600000);
        activity.findViewById(R.id.iv_addtobacco).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(last + 3600000, SharedPreferencesUtils.getLastSmokingTimePreference(context));
        assertEquals(1, SharedPreferencesUtils.getNumberOfSmokingCountPreference(context));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_list)).getAdapter().getCount());
    }

    @Test
    public void addDialogOpensAgainAfterBackAndInARebuiltTab() {
        MainActivity activity = start();
        activity.findViewById(R.id.iv_addtobacco).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        // Back dismisses the first dialog; the next click must create a new one rather than reuse
        // it.
        first.onBackPressed();
        idle();
        activity.findViewById(R.id.iv_addtobacco).performClick();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The system rebuilds a fragment through its no-argument constructor.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new TodayFragment()).commitNow();
        activity.findViewById(R.id.iv_addtobacco).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_list)).getAdapter().getCount());
    }

    @Test
    public void dayViewListsTheDayAndTodayReloadsOnReturn() {
        insert(0, 7, 0);
        insert(0, 11, 15);
        MainActivity activity = start();
        // Opens the day view for result with today's date in the viewdata extra.
        activity.findViewById(R.id.iv_viewtobacco).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        String today = sdf_date.format(System.currentTimeMillis());
        assertEquals(today, intent.getStringExtra("viewdata"));

        ViewTobaccoDataActivity dayView = Robolectric.buildActivity(ViewTobaccoDataActivity.class, intent).setup().get();
        assertEquals(today, dayView.getTitle().toString());
        // The day view's list is the content frame's first child; it holds both of today's rows,
        // newest first.
        ListAdapter adapter = ((ListView) ((ViewGroup) dayView.findViewById(android.R.id.content)).getChildAt(0)).getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("11:15", row(adapter, 0, android.R.id.text2));

        insert(0, 12, 0);
        // A third row was added before a canceled result is delivered; with no idle, the count of
        // 3 shows the Today list reloads within result delivery.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, ((ListView) activity.findViewById(R.id.lv_list)).getAdapter().getCount());
    }

    @Test
    public void dailyGoalIsSetAndShown() {
        MainActivity activity = start();
        activity.findViewById(R.id.ll_counter).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        IntroCounter counter = Robolectric.buildActivity(IntroCounter.class, intent).setup().get();

        ((EditText) content(counter, 0)).setText("");
        // With an empty field the button toasts an invalid-value message and the daily goal stays
        // at 0.
        content(counter, 1).performClick();
        assertEquals(context.getString(R.string.intro_counter_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SharedPreferencesUtils.getNumberOfSmokingDayPreference(context));

        ((EditText) content(counter, 0)).setText("6");
        content(counter, 1).performClick();
        // A valid goal returns to MainActivity; the next launch shows it as 6 a day.
        assertEquals(MainActivity.class.getName(), shadowOf(counter).getNextStartedActivity().getComponent().getClassName());
        activity = start();
        assertEquals("6 a day", ((TextView) activity.findViewById(R.id.tv_countsmokingday)).getText().toString());
    }

    @Test
    public void settingsStoresCleanThreshold() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Off", list.getAdapter().getItem(0));
        // Clicking position 2 stores 2 as the clean threshold; position 0 is labeled Off.
        list.performItemClick(null, 2, 2);
        assertEquals(2, SharedPreferencesUtils.getNumberOfCleanCountPreference(context));
    }
}
