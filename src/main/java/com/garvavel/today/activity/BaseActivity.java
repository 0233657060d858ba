/*
 * Base class for the app's screens, giving each a log tag and toolbar fields.
 */
package com.garvavel.today.activity;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Parent of the screens with their own toolbar and title.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Set per instance from the runtime class, for example "IntroCounter" for that subclass.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Toolbar toolbar;
    protected TextView titlebar;
}
