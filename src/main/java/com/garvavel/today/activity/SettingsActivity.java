/*
 * Shows the clean thresholds as a single-choice list, with index 0 shown as off, and saves the
 * tapped index at once.
 */
package com.garvavel.today.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvavel.today.R;
import com.garvavel.today.common.CommonUtils;
import com.garvavel.today.common.SharedPreferencesUtils;

/**
 * Chooses the holder-clean threshold: the index into getCleanCountNumberFormatDisplay(), 0 for off.
 */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);

        // Cloned because the getter returns the shared static array; writing index 0 directly
        // would change it for every caller.
        String[] counts = CommonUtils.getCleanCountNumberFormatDisplay().clone();
        counts[0] = getString(R.string.clean_count_off);
        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, counts));
        // A stored index outside the list checks nothing.
        listView.setItemChecked(SharedPreferencesUtils.getNumberOfCleanCountPreference(this), true);
        listView.setOnItemClickListener((parent, view, position, id) ->
                SharedPreferencesUtils.setNumberOfCleanCountPreference(this, position));
        setContentView(listView);
    }
}
