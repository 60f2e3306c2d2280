/*
 * Builds a popup in code from a date picker, a 24-hour time picker and a confirm button, all
 * preset from the given milliseconds. The picked time reaches callers only through the broadcast,
 * so a receiver for ACTION_SETTING_TIME must be registered before the user confirms.
 */
package com.lansato.bledoor.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date and time picker opened at the given time. Confirming sends
 * com.lansato.bledoor.broadcast.ACTION_SETTING_TIME with the picked time as the long extra set_time.
 * It wraps a PopupWindow: the callers' findViewById result would make PopupWindow's own
 * showAtLocation overloads ambiguous.
 */
public class ChooseTime {
    public static final String ACTION_SETTING_TIME = "com.lansato.bledoor.broadcast.ACTION_SETTING_TIME";

    private final PopupWindow popup = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    public ChooseTime(final Activity activity, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(activity);
        // Calendar and DatePicker both count months from 0, so the month passes through without
        // adjustment.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        Button ok = new Button(activity);
        ok.setText("确定");
        layout.addView(datePicker);
        layout.addView(timePicker);
        layout.addView(ok);
        popup.setContentView(layout);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Focus lets the popup take key input, so the back key can close it.
        popup.setFocusable(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                // Seconds and milliseconds are zeroed, so picking 08:30 sends exactly 08:30:00.000
                // on the picked day.
                picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getHour(), timePicker.getMinute(), 0);
                picked.set(Calendar.MILLISECOND, 0);
                activity.sendBroadcast(new Intent(ACTION_SETTING_TIME).putExtra("set_time", picked.getTimeInMillis()));
                // Only this button sends a time; closing the popup any other way sends nothing.
                popup.dismiss();
            }
        });
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        popup.showAtLocation(parent, gravity, x, y);
    }
}
