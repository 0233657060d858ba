/*
 * Builds one centred TextView page per entry of the device list. The caller owns the list and
 * mutates it before calling notifyDataSetChanged.
 */
package com.garvavel.today.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.garvavel.today.R;
import com.garvavel.today.data.BleMultiDevicesData;

import java.util.List;

/**
 * A page per paired device: its name beside ble_on or ble_off. The placeholder page, with null
 * fields, says that no device is paired.
 */
public class ViewPaperAdapter extends PagerAdapter {
    private final Context mContext;
    private final List<BleMultiDevicesData> mDevices;

    public ViewPaperAdapter(Context context, List<BleMultiDevicesData> devices) {
        mContext = context;
        // Kept by reference, so changes to the caller's list show after notifyDataSetChanged.
        mDevices = devices;
    }

    @Override
    public int getCount() {
        // An empty list shows no page at all, so the caller has to add the placeholder entry to
        // show no_device.
        return mDevices.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BleMultiDevicesData device = mDevices.get(position);
        TextView page = new TextView(mContext);
        page.setGravity(Gravity.CENTER);
        // A null address marks the placeholder; its name and connection flag are ignored.
        if (device.getAddress() == null) {
            page.setText(R.string.no_device);
        } else {
            // Falls back to the address when the device has no name.
            page.setText(device.getName() == null ? device.getAddress() : device.getName());
            page.setCompoundDrawablesWithIntrinsicBounds(device.getConnected() ? R.drawable.ble_on : R.drawable.ble_off, 0, 0, 0);
        }
        container.addView(page);
        // The page view itself is the key that isViewFromObject compares.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt on every notifyDataSetChanged, so connection changes show.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
