/*
 * Shows the current day's smoking entries as a numbered list and a progress arc, lets the user add
 * an entry through a date/time dialog, and shows paired devices in a swipeable pager with an
 * optional ad row. onViewCreated binds every view and then calls updateListView and
 * updateIqosImage. Those two methods, and setDeviceDataEvent, rely on fields set there, so they
 * must run only after the view exists. Each read or write of entries opens DatabaseTobacco, uses
 * it and closes it again. Adding an entry also updates stored preferences, may fire callbacks on
 * the host listener, and asks the home-screen widget to refresh.
 */
package com.garvavel.today.fragments;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.garvavel.today.R;
import com.garvavel.today.TodayApplication;
import com.garvavel.today.activity.IntroCounter;
import com.garvavel.today.activity.ViewTobaccoDataActivity;
import com.garvavel.today.adapter.TobaccoAdapter;
import com.garvavel.today.adapter.ViewPaperAdapter;
import com.garvavel.today.common.CommonUtils;
import com.garvavel.today.common.Constants;
import com.garvavel.today.common.SharedPreferencesUtils;
import com.garvavel.today.data.BleMultiDevicesData;
import com.garvavel.today.data.TobaccoData;
import com.garvavel.today.database.DatabaseTobacco;
import com.garvavel.today.event.OnDeviceDataEvent;
import com.garvavel.today.views.CustomProgress;
import com.garvavel.today.widget.TodayWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TodayFragment extends Fragment {
    /**
     * Request code shared by the list icon and the history icon; any return with it makes
     * onActivityResult reload today's list.
     */
    public static final int REQUEST_VIEW_ALL_DATA = 101;

    private TodayApplication application;

    private TextView countSmokingDay;
    private TextView todayDate;
    private TextView emptyList;
    private ImageView viewTobacco;
    private ImageView viewHitory;
    private ImageView addTobacco;
    private ImageView gotoMyDevice;

    private ToggleButton tb_date,tb_time;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Calendar calendar;
    private Button mConfirm, mCancel;
    private AlertDialog alertDialog = null;

    private CustomProgress customProgress;
    private ListView listview;
    private LinearLayout ll_counter;

    /**
     * Header format of four-digit year, month, day and short weekday name, used only for the today
     * label.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd E");
    /**
     * Day key: the same string queries entries in updateListView and stores them in the OK
     * handler, so both must keep this exact pattern.
     */
    private SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * 24-hour clock, for example 14:05, shown on the time toggle.
     */
    private SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");

    /**
     * Backing list of TobaccoAdapter, which received this object; updateListView refills it in
     * place and then calls notifyDataSetChanged.
     */
    private ArrayList<TobaccoData> today_List = new ArrayList<>();
    private TobaccoAdapter tobaccoAdapter;

    private ViewPaperAdapter mViewPaperAdapter;
    private ViewPager mViewPaper;
    /**
     * Backing list of ViewPaperAdapter, refilled in place by updateIqosImage.
     */
    private List<BleMultiDevicesData> conenctionDevices = new ArrayList<>();

    private boolean isFirst;
    /**
     * When true, onViewCreated opens the add dialog once and then clears this flag.
     */
    private boolean addSmoking;
    protected Context mContext;
    private boolean noAdsFlag;
    private LinearLayout ll_todayads;

    /**
     * Host callbacks; null when the fragment was recreated through the no-argument constructor,
     * hence the null check before each call.
     */
    private TodayFragmentOnClickMyDeviceListener todayFragmentOnClickMyDeviceListener;

    /**
     * Takes the host's context, flags and listener directly; onCreate later overwrites mContext
     * with the attached activity.
     */
    public TodayFragment(Context context, boolean isFirst, boolean addSmoking,TodayFragmentOnClickMyDeviceListener listener) {
        mContext = context;
        this.isFirst = isFirst;
        this.addSmoking = addSmoking;
        todayFragmentOnClickMyDeviceListener = listener;
    }

    /**
     * Callbacks to the host for a tap on the my-device icon, a newer last smoking time having been
     * saved, and the clean-count threshold having been reached.
     */
    public interface TodayFragmentOnClickMyDeviceListener {
        void onTodayOnClickMyDevice();
        void updatelastSmokingTime();
        void updateCleanNotification();
    }

    /**
     * When the system recreates the fragment through this constructor, the listener stays null and
     * addSmoking stays false. Listener calls are therefore null-checked, and onCreate sets mContext.
     */
    public TodayFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces any context passed to the constructor, so the dialog builder in
        // showAddTobaccoAlertDialog uses the currently attached activity.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_today, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires TodayApplication to be the app's application class; updateIqosImage
        // reads the paired devices from it.
        application = (TodayApplication) getActivity().getApplicationContext();

        countSmokingDay = view.findViewById(R.id.tv_countsmokingday);
        // Shows the daily target with a unit suffix; the same preference sets the arc's maximum
        // below, so the arc is full when today's count reaches it.
        countSmokingDay.setText(SharedPreferencesUtils.getNumberOfSmokingDayPreference(getActivity())+getString(R.string.unit));
        todayDate = view.findViewById(R.id.tv_todaydate);
        todayDate.setText(sdf.format(System.currentTimeMillis()));
        addTobacco = view.findViewById(R.id.iv_addtobacco);
        addTobacco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddTobaccoAlertDialog();
            }
        });
        viewTobacco = view.findViewById(R.id.iv_viewtobacco);
        viewTobacco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the day view for today's date key; the result comes back to
                // onActivityResult.
                long currentDateTimeMillis = System.currentTimeMillis();
                Intent intent = new Intent(getActivity(),ViewTobaccoDataActivity.class);
                intent.putExtra("viewdatatype", Constants.VIEW_TOBACCO_DAY_DATA);
                intent.putExtra("viewdata",sdf_date.format(currentDateTimeMillis));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent,REQUEST_VIEW_ALL_DATA);
            }
        });

        customProgress = view.findViewById(R.id.arc_progress);
        customProgress.setMax(SharedPreferencesUtils.getNumberOfSmokingDayPreference(getActivity()));

        ll_counter = view.findViewById(R.id.ll_counter);
        ll_counter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),IntroCounter.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        gotoMyDevice = view.findViewById(R.id.iv_mydevice);
        gotoMyDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(todayFragmentOnClickMyDeviceListener!=null)
                    todayFragmentOnClickMyDeviceListener.onTodayOnClickMyDevice();
            }
        });

        emptyList = view.findViewById(R.id.tv_emptylist);
        listview = view.findViewById(R.id.lv_list);
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listview.requestDisallowInterceptTouchEvent(true);  // ScrollView touch를 막음
                // Returning false lets the list still handle the touch and scroll itself.
                return false;
            }
        });
        tobaccoAdapter = new TobaccoAdapter(getActivity(),today_List);

        listview.setAdapter(tobaccoAdapter);

        viewHitory = view.findViewById(R.id.iv_record);
        viewHitory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentDateTimeMillis = System.currentTimeMillis();
                Intent intent = new Intent(getActivity(),ViewTobaccoDataActivity.class);
                intent.putExtra("viewdatatype", Constants.VIEW_TOBACCO_DAY_DATA);
                intent.putExtra("viewdata",sdf_date.format(currentDateTimeMillis));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent,REQUEST_VIEW_ALL_DATA);

            }
        });

        mViewPaper = view.findViewById(R.id.viewPager);
        // Lets pages draw into the pager's padding instead of being clipped at it.
        mViewPaper.setClipToPadding(false);

        mViewPaperAdapter = new ViewPaperAdapter(getActivity(), conenctionDevices);
        mViewPaper.setAdapter(mViewPaperAdapter);

        TabLayout indicator = view.findViewById(R.id.viewpager_indicate);
        // Creates one tab per pager page; the true argument makes the tabs follow later adapter
        // changes.
        indicator.setupWithViewPager(mViewPaper, true);

        // A completed purchase hides the ad row; otherwise a banner is requested each time the
        // view is created.
        noAdsFlag = SharedPreferencesUtils.getBillingCompletedPreference(getActivity());

        ll_todayads = view.findViewById(R.id.ll_todayads);
        if(noAdsFlag) {
            ll_todayads.setVisibility(View.GONE);
        }
        else {
            ll_todayads.setVisibility(View.VISIBLE);

            AdView mAdView = view.findViewById(R.id.today_adview);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        // Both refreshes need the adapters created above, so they come after all bindings.
        updateListView();

        updateIqosImage();

        // Cleared before showing, so a later recreation of this view does not open the dialog
        // again.
        if(addSmoking) {
            addSmoking = false;
            showAddTobaccoAlertDialog();
        }
    }

    /**
     * Reloads today's entries and rebuilds the list, empty state and arc. Rows are sorted oldest
     * first so that each gets its position in time order, then re-sorted newest first for display,
     * keeping that position. For example, entries at 08:00, 12:00 and 18:00 get 1, 2 and 3 and are
     * listed as 3, 2, 1.
     */
    private void updateListView() {
        long currentDateTimeMillis = System.currentTimeMillis();
        DatabaseTobacco db = new DatabaseTobacco(getActivity());
        db.open();
        // The query uses the day key string, so only entries stored under today's date are read.
        List<TobaccoData> list = db.getDateQueryData(sdf_date.format(currentDateTimeMillis));
        db.close();

        if(today_List != null) {
            today_List.clear();
            Collections.sort(list, new Comparator<TobaccoData>() {
                @Override
                public int compare(TobaccoData t1, TobaccoData t2) {
                    return (int) (t1.getTime() - t2.getTime());
                }
            });
            for(int i=0;i<list.size();i++) {
                TobaccoData data = list.get(i);
                // Copies each row with 0 and its one-based position i+1 as the second and third
                // arguments; the other fields are passed through unchanged.
                today_List.add(new TobaccoData(data.getId(),0,i+1, data.getTime(),data.getDate(),data.getToday(), data.getWeek(), data.getMonth(),data.getYear()));
            }

            Collections.sort(today_List, new Comparator<TobaccoData>() {
                @Override
                public int compare(TobaccoData t1, TobaccoData t2) {
                    return (int) (t2.getTime() - t1.getTime());
                }
            });

            // An empty day shows the empty label and hides both the list and the history icon.
            if(today_List.size() == 0) {
                emptyList.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                viewHitory.setVisibility(View.GONE);
            }
            else {
                emptyList.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                viewHitory.setVisibility(View.VISIBLE);
            }
            tobaccoAdapter.notifyDataSetChanged();

            // The arc shows today's entry count against the daily target set as its maximum.
            customProgress.setProgress(today_List.size());
        }
    }

    /**
     * Builds and shows the date/time dialog for a new entry. The shared calendar field starts at
     * the current moment, both pickers change it, and OK writes it to the database.
     */
    private void showAddTobaccoAlertDialog() {
        // Blocks a second dialog while one is open. The field is cleared by the Cancel and OK
        // handlers and when the dialog is cancelled with back.
        if (alertDialog != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.date_time_pickerup_dialog, null);
        builder.setView(dialogView);

        tb_date = dialogView.findViewById(R.id.tbDate);
        tb_time = dialogView.findViewById(R.id.tbTime);

        datePicker = dialogView.findViewById(R.id.datePicker);
        timePicker = dialogView.findViewById(R.id.timePicker);

        // The two toggles act as tabs: the selected one shows its picker and hides the other.
        tb_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tb_date.setSelected(true);
                tb_time.setSelected(false);
                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);
                updateToggleButtonText(calendar);
            }
        });
        tb_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tb_date.setSelected(false);
                tb_time.setSelected(true);
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                updateToggleButtonText(calendar);
            }
        });

        // The dialog opens with the date tab marked selected.
        tb_date.setSelected(true);

        // A fresh calendar for each dialog, so picks from an earlier dialog do not carry over.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        updateToggleButtonText(calendar);

        // Calendar.MONTH is zero-based, which is also what DatePicker expects.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {

                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        updateToggleButtonText(calendar);
                    }
                });

        // Caps the selectable date at today, taken from the moment the dialog opened.
        datePicker.setMaxDate(calendar.getTimeInMillis());

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Seconds and milliseconds keep the values they had when the dialog opened; only
                // hour and minute change.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                updateToggleButtonText(calendar);
            }
        });

        mCancel = dialogView.findViewById(R.id.btnCancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
        });

        mConfirm = dialogView.findViewById(R.id.btnOK);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseTobacco dbTobacco = new DatabaseTobacco(mContext);
                dbTobacco.open();
                // Stores the exact time, the day key, the hour halved (0 to 11, for example 14
                // gives 7), the week of the month, the zero-based month and the year.
                dbTobacco.insertTobaccoData(getActivity(),calendar.getTimeInMillis(), sdf_date.format(calendar.getTimeInMillis()), calendar.get(Calendar.HOUR_OF_DAY) / 2,
                        calendar.get(Calendar.WEEK_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
                dbTobacco.close();

                // Refreshes right after the insert; the list only changes when the picked day is
                // today.
                updateListView();

                long lastSmokingTime = SharedPreferencesUtils.getLastSmokingTimePreference(getActivity());

                // Only a later time replaces the stored last smoking time, so a backdated entry
                // leaves it unchanged.
                if(calendar.getTimeInMillis()>lastSmokingTime) {
                    SharedPreferencesUtils.setLastSmokingTimePreference(getActivity(), calendar.getTimeInMillis());
                    if(todayFragmentOnClickMyDeviceListener!=null)
                        todayFragmentOnClickMyDeviceListener.updatelastSmokingTime();
                }

                // The stored smoking count goes up by one for every added entry, whatever day was
                // picked.
                int numberOfCurrentSmakingCount = SharedPreferencesUtils.getNumberOfSmokingCountPreference(getActivity());
                numberOfCurrentSmakingCount++;
                SharedPreferencesUtils.setNumberOfSmokingCountPreference(getActivity(),numberOfCurrentSmakingCount);
                int cleanCountIndex = SharedPreferencesUtils.getNumberOfCleanCountPreference(getActivity());
                String [] arr = CommonUtils.getCleanCountNumberFormatDisplay();

                // Index 0 turns this check off. Otherwise, when the count after the increment
                // equals the number listed at that index, the host is notified and the count
                // restarts from 0.
                if(cleanCountIndex>0 && (Integer.valueOf(arr[cleanCountIndex])==numberOfCurrentSmakingCount)) {
                    if(todayFragmentOnClickMyDeviceListener!=null)
                        todayFragmentOnClickMyDeviceListener.updateCleanNotification();
                    SharedPreferencesUtils.setNumberOfSmokingCountPreference(getActivity(),0);
                }

                // Runs after all database and preference writes for this entry.
                updateAppWidgetData();

                if(alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
        });
        alertDialog = builder.create();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                alertDialog = null;
            }
        });
        // Outside taps do not close the dialog; only Cancel, OK or back does.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Writes both labels from the calendar every time, so either tab shows the current pick.
     */
    private void updateToggleButtonText(Calendar calendar) {
        String dateStr = sdf_date.format(calendar.getTime());
        tb_date.setText(dateStr);

        String timeStr = sdf_time.format(calendar.getTime());
        tb_time.setText(timeStr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the result code, so returning with back also refreshes the list.
        if(requestCode == REQUEST_VIEW_ALL_DATA) {
            updateListView();
        }
    }

    /**
     * Receives device events from outside. The device pager always refreshes, and the list only
     * when the event asks for it. The view must already have been created.
     */
    public void setDeviceDataEvent(OnDeviceDataEvent devicedata) {
        updateIqosImage();
        if(devicedata.getUpdateListView()) {
            updateListView();
        }
    }

    /**
     * Copies the application's paired devices into the pager list. When none are paired, one entry
     * built from null, null and false is added, so the list handed to the pager adapter is never
     * empty.
     */
    public void updateIqosImage() {
        List<BleMultiDevicesData> pairedDeviceList = application.getPairedDeviceList();

        if(conenctionDevices != null)
            conenctionDevices.clear();

        for(BleMultiDevicesData deviceData : pairedDeviceList) {
            conenctionDevices.add(deviceData);
        }

        if(conenctionDevices.size() == 0) {
            conenctionDevices.add(new BleMultiDevicesData(null,null,false));
        }
        mViewPaperAdapter.notifyDataSetChanged();
    }

    /**
     * Sends an explicit update broadcast to TodayWidgetProvider, but only when at least one widget
     * of that provider has been placed. The intent carries no widget ids.
     */
    private void updateAppWidgetData() {
        AppWidgetManager appwidget = AppWidgetManager.getInstance(getActivity());
        ComponentName componentName = new ComponentName(getActivity().getPackageName(), TodayWidgetProvider.class.getName());

        int [] appWidgetIds = appwidget.getAppWidgetIds(componentName);

        if(appWidgetIds.length > 0) {
            Intent intent = new Intent(getActivity(), TodayWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            getActivity().sendBroadcast(intent);
        }
    }
}
