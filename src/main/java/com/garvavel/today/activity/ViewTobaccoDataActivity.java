/*
 * Reads the day given in viewdata from DatabaseTobacco and shows it through TobaccoAdapter in
 * reverse query order.
 */
package com.garvavel.today.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.garvavel.today.adapter.TobaccoAdapter;
import com.garvavel.today.common.Constants;
import com.garvavel.today.data.TobaccoData;
import com.garvavel.today.database.DatabaseTobacco;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the entries of the day given as viewdata (yyyy.MM.dd), newest first.
 */
public class ViewTobaccoDataActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<TobaccoData> list = new ArrayList<>();
        // A missing or different viewdatatype leaves the list empty and the title unset.
        if (getIntent().getIntExtra("viewdatatype", -1) == Constants.VIEW_TOBACCO_DAY_DATA) {
            String day = getIntent().getStringExtra("viewdata");
            setTitle(day);
            DatabaseTobacco db = new DatabaseTobacco(this);
            // The query needs open() first; close() follows so the connection is not left open.
            db.open();
            list.addAll(db.getDateQueryData(day));
            db.close();
            // Flips the order the query returned.
            Collections.reverse(list);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new TobaccoAdapter(this, list));
        setContentView(listView);
    }
}
