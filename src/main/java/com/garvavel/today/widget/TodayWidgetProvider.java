/*
 * App widget provider that shows how many entries today's date has. onUpdate opens
 * DatabaseTobacco, counts the rows of getDateQueryData for today's yyyy.MM.dd string, closes the
 * helper and pushes the same text to every given widget id. onReceive routes the app's id-less
 * update broadcast to onUpdate with all placed widgets.
 */
package com.garvavel.today.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.garvavel.today.R;
import com.garvavel.today.database.DatabaseTobacco;

import java.text.SimpleDateFormat;

/**
 * Shows today's count.
 */
public class TodayWidgetProvider extends AppWidgetProvider {
    /**
     * Must produce the same yyyy.MM.dd form the entries were stored with, since getDateQueryData
     * matches the string exactly. It uses the default locale and time zone.
     */
    private SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy.MM.dd");

    @Override
    public void onReceive(Context context, Intent intent) {
        // The app sends the update without widget ids, which AppWidgetProvider ignores, so the
        // placed widgets are looked up here.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                && !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            // Asks the manager for every widget of this provider, since the broadcast named none.
            // An empty array means no widget is placed.
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, TodayWidgetProvider.class)));
            // Returning here keeps super.onReceive from handling the same broadcast again.
            return;
        }
        // Broadcasts that carry ids, and other widget actions, take AppWidgetProvider's normal
        // dispatch.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DatabaseTobacco db = new DatabaseTobacco(context);
        // open() must come first, because getDateQueryData uses the database that open() sets.
        db.open();
        int count = db.getDateQueryData(sdf_date.format(System.currentTimeMillis())).size();
        // Closed right after counting, because a new helper is built on every update.
        db.close();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today);
        views.setTextViewText(R.id.widget_count, context.getString(R.string.widget_count, count));
        // One RemoteViews is shared by all ids, so every placed widget shows the same count.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
