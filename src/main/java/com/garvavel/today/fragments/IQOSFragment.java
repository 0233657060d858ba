/*
 * Builds the My device tab in code as a vertical LinearLayout: a 64dp ViewPager over
 * conenctionDevices, then TextViews for battery, holder status and count, in that order.
 * onViewCreated fills everything from stored preferences and the application's paired list. After
 * that, the public methods are called with fresh data. Each of them returns early while getView()
 * is null, because the TextViews and the adapter exist only once onCreateView has run. The adapter
 * holds the same list object, so updateIqosImage refills that list in place and then notifies.
 */
package com.garvavel.today.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garvavel.today.R;
import com.garvavel.today.TodayApplication;
import com.garvavel.today.adapter.ViewPaperAdapter;
import com.garvavel.today.common.CommonUtils;
import com.garvavel.today.common.SharedPreferencesUtils;
import com.garvavel.today.data.BleMultiDevicesData;
import com.garvavel.today.event.OnDeviceDataEvent;
import com.garvavel.today.event.OnUpdateSmokingCount;

import java.util.ArrayList;
import java.util.List;

/**
 * My device tab: the paired-device pager, the last pocket battery and holder status, and the count
 * since the last holder clean.
 */
public class IQOSFragment extends Fragment {
    /**
     * Shared with mViewPaperAdapter. After updateIqosImage it always holds at least one entry.
     */
    private List<BleMultiDevicesData> conenctionDevices = new ArrayList<>();
    private ViewPaperAdapter mViewPaperAdapter;
    private TextView battery, holderStatus, smokingCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = new LinearLayout(getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);
        ViewPager viewPager = new ViewPager(getActivity());
        mViewPaperAdapter = new ViewPaperAdapter(getActivity(), conenctionDevices);
        viewPager.setAdapter(mViewPaperAdapter);
        // Converts 64dp to pixels; at density 2.0 the pager is 128 px tall.
        rootView.addView(viewPager, ViewGroup.LayoutParams.MATCH_PARENT, (int) (64 * getResources().getDisplayMetrics().density));
        battery = new TextView(getActivity());
        holderStatus = new TextView(getActivity());
        smokingCount = new TextView(getActivity());
        // The order of addView fixes the child indexes: the pager is 0, battery 1, holder status 2
        // and count 3. BleTest reads child 2 to find the holder status.
        rootView.addView(battery);
        rootView.addView(holderStatus);
        rootView.addView(smokingCount);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() is already set when onViewCreated runs, so the guards in the update methods
        // pass here.
        updateIqosImage();
        showBattery(SharedPreferencesUtils.getLastPocketBatteryPreference(getActivity()));
        showHolderStatus(SharedPreferencesUtils.getLastHolderStatusPreference(getActivity()));
        // null is accepted because updateSmokingCount reads only preferences, not the event.
        updateSmokingCount(null);
    }

    /**
     * The event arrives before MainActivity stores it, so its own value is shown.
     */
    public void setDeviceDataEvent(OnDeviceDataEvent devicedata) {
        // Events can arrive while the tab has no view; the TextViews would then not exist.
        if (getView() == null) {
            return;
        }
        if (devicedata.getIsStatus()) {
            showHolderStatus(devicedata.getHolder_status());
        } else {
            showBattery(devicedata.getPocker_battery());
        }
    }

    public void updateIqosImage() {
        if (getView() == null) {
            return;
        }
        conenctionDevices.clear();
        // Copies the application's current list into the shared list rather than replacing the
        // reference the adapter holds.
        conenctionDevices.addAll(((TodayApplication) getActivity().getApplicationContext()).getPairedDeviceList());
        if (conenctionDevices.size() == 0) {
            // A null name and address marks the placeholder page, so the pager still shows one
            // page when nothing is paired.
            conenctionDevices.add(new BleMultiDevicesData(null, null, false));
        }
        // Needed because the list was changed in place; without it the pager keeps its old page
        // count.
        mViewPaperAdapter.notifyDataSetChanged();
    }

    public void updateSmokingCount(OnUpdateSmokingCount event) {
        if (getView() == null) {
            return;
        }
        // Index 0 means cleaning reminders are off. Any other value indexes the display array, so
        // a stored 2 shows element [2].
        int cleanIndex = SharedPreferencesUtils.getNumberOfCleanCountPreference(getActivity());
        String threshold = cleanIndex > 0 ? CommonUtils.getCleanCountNumberFormatDisplay()[cleanIndex] : getString(R.string.clean_count_off);
        // The string takes the count since the last clean and the threshold text as its two format
        // arguments.
        smokingCount.setText(getString(R.string.smoking_count, SharedPreferencesUtils.getNumberOfSmokingCountPreference(getActivity()), threshold));
    }

    private void showBattery(int value) {
        battery.setText(getString(R.string.battery, value));
    }

    private void showHolderStatus(int value) {
        holderStatus.setText(getString(R.string.holder_status, value));
    }
}
