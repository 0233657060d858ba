/*
 * Builds a number field prefilled with the stored daily goal. On OK it saves the parsed value and
 * returns to MainActivity, clearing the activities above it.
 */
package com.garvavel.today.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garvavel.today.R;
import com.garvavel.today.common.SharedPreferencesUtils;

/**
 * Sets the smoking-per-day goal, then brings the main screen back so the Today tab shows it.
 */
public class IntroCounter extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.today_goal);

        EditText number = new EditText(this);
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        number.setText(String.valueOf(SharedPreferencesUtils.getNumberOfSmokingDayPreference(this)));
        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(v -> {
            try {
                // Input that is empty, not a number, or past Integer.MAX_VALUE (such as
                // "2147483648") throws, so nothing is saved.
                SharedPreferencesUtils.setNumberOfSmokingDayPreference(this, Integer.parseInt(number.getText().toString().trim()));
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.intro_counter_invalid, Toast.LENGTH_SHORT).show();
                // Returning keeps the screen open for another try.
                return;
            }
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP finishes the activities above an existing MainActivity, so this screen
            // does not stay behind it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(number);
        layout.addView(ok);
        setContentView(layout);
    }
}
