/*
 * Holds the views of one open-card row: reset fills its text and time, and its click handler does
 * nothing.
 */
package com.renteria.view.card;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OpenCardItemView implements View.OnClickListener {
    public TextView Time;
    public TextView Text;
    public Button Agree;
    public Button Ignore;

    public void reset(String text, String time) {
        Text.setText(text);
        Time.setText(time);
    }

    @Override
    public void onClick(View v) {

    }
}
