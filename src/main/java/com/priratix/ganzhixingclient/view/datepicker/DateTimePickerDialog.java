/*
 * Builds a bottom-sheet dialog in code with a day wheel and hour and minute wheels, all fed with
 * string lists. The day list is made once in the constructor from the days of minMillis through
 * maxMillis. Each wheel's onSelect writes its text into the day, hour or minute field. show()
 * seeds those fields and wheels from an initial text. On OK the fields are joined, parsed with the
 * pattern chosen by showTime, clamped and passed to the listener. Call setShowTime and setShowAnim
 * before show, since show reads them. The later parse on OK also reads showTime.
 */
package com.priratix.ganzhixingclient.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratix.ganzhixingclient.view.PickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A dialog at the bottom of the screen with wheels for the day and, when the time is shown, the
 * hour and minute. The days run from the day of minMillis to the day of maxMillis; a choice outside
 * [minMillis, maxMillis] is moved to the nearest end when it is confirmed.
 */
public class DateTimePickerDialog {

    /**
     * Called only from the OK button, after the dialog has been dismissed.
     */
    private final OnDateSelectedListener listener;
    private final long minMillis;
    private final long maxMillis;

    private final Dialog dialog;
    private final PickerView dayPicker;
    private final PickerView hourPicker;
    private final PickerView minutePicker;
    /**
     * Filled once in the constructor, so the day range is fixed for the life of the dialog.
     */
    private final List<String> days = new ArrayList<>();
    private final List<String> hours = new ArrayList<>();
    private final List<String> minutes = new ArrayList<>();

    /**
     * Read when show parses the initial text, when it hides the wheels, and again when OK parses
     * the selection.
     */
    private boolean showTime = true;
    private boolean showAnim;

    /**
     * Current wheel texts: set by show, then overwritten by each picker's onSelect. selectedMillis
     * joins them.
     */
    private String day;
    private String hour;
    private String minute;

    public interface OnDateSelectedListener {
        void onDateSelected(long millis);
    }

    public DateTimePickerDialog(Context context, OnDateSelectedListener listener, long minMillis, long maxMillis) {
        this.listener = listener;
        this.minMillis = minMillis;
        this.maxMillis = maxMillis;

        // Calendar and DateFormatter's SimpleDateFormat both use the default time zone, so the day
        // strings match the days of the stored times.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(minMillis);
        String lastDay = DateFormatter.format(maxMillis, false);
        String text;
        // Compares "yyyy-MM-dd" strings, whose text order is date order for four-digit years. The
        // do-while always yields at least one day, even when maxMillis is before minMillis. For
        // min on day D and max on day D+2 the list is D, D+1, D+2.
        do {
            text = DateFormatter.format(cal.getTimeInMillis(), false);
            days.add(text);
            cal.add(Calendar.DATE, 1);
        } while (text.compareTo(lastDay) < 0);
        // One loop fills the hours 00 to 23 and the minutes 00 to 59.
        for (int i = 0; i < 60; i++) {
            if (i < 24) {
                hours.add(twoDigits(i));
            }
            minutes.add(twoDigits(i));
        }

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        TextView cancelView = new TextView(context);
        cancelView.setText("取消");
        cancelView.setTextColor(0xFF666666);
        cancelView.setPadding(padding, padding, padding, padding);
        TextView okView = new TextView(context);
        okView.setText("确定");
        okView.setTextColor(0xFF2196F3);
        okView.setPadding(padding, padding, padding, padding);
        okView.setGravity(Gravity.END);
        // Equal weights give cancel the left half of the bar and OK the right half.
        bar.addView(cancelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(okView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(bar);

        LinearLayout wheels = new LinearLayout(context);
        int wheelHeight = (int) (180 * density);
        dayPicker = new PickerView(context);
        hourPicker = new PickerView(context);
        minutePicker = new PickerView(context);
        // Weights 2:1:1 give the day wheel half the width. When show hides the other two wheels,
        // the day wheel takes the whole row.
        wheels.addView(dayPicker, new LinearLayout.LayoutParams(0, wheelHeight, 2));
        wheels.addView(hourPicker, new LinearLayout.LayoutParams(0, wheelHeight, 1));
        wheels.addView(minutePicker, new LinearLayout.LayoutParams(0, wheelHeight, 1));
        content.addView(wheels);

        dayPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                day = text;
            }
        });
        hourPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                hour = text;
            }
        });
        minutePicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                minute = text;
            }
        });

        dialog = new Dialog(context);
        // Must come before setContentView, because a window feature cannot be requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The fields stay set after dismiss, so the selection is still read correctly
                // here.
                DateTimePickerDialog.this.listener.onDateSelected(selectedMillis());
            }
        });
    }

    /**
     * Pads to two digits so the text matches both the list entries and the "HH"/"mm" patterns.
     */
    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Made on each call, so the pattern follows showTime as it is at that moment.
     */
    private SimpleDateFormat dateFormat() {
        return new SimpleDateFormat(showTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.CHINA);
    }

    private long clamp(long millis) {
        return Math.max(minMillis, Math.min(maxMillis, millis));
    }

    /**
     * With time shown, day, "09" and "05" give "day 09:05". On the first day, a time before
     * minMillis is raised to minMillis.
     */
    private long selectedMillis() {
        String text = showTime ? day + " " + hour + ":" + minute : day;
        try {
            return clamp(dateFormat().parse(text).getTime());
        } catch (ParseException e) {
            // An unparseable selection falls back to the earliest allowed time.
            return minMillis;
        }
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    /**
     * PickerView always wraps round from its last item to its first, which is the form this dialog
     * offers; there is no wheel that stops at its ends.
     */
    public void setLoop(boolean loop) {
    }

    public void setShowAnim(boolean showAnim) {
        this.showAnim = showAnim;
    }

    /**
     * Shows the dialog with the wheels on initialText ("yyyy-MM-dd HH:mm", or "yyyy-MM-dd" when the
     * time is hidden), moved into [minMillis, maxMillis].
     */
    public void show(String initialText) {
        long initial;
        try {
            // The initial text is parsed with the pattern for the current showTime; any text that
            // fails to parse starts the wheels at minMillis.
            initial = clamp(dateFormat().parse(initialText).getTime());
        } catch (ParseException e) {
            initial = minMillis;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(initial);
        // The clamped time lies between minMillis and maxMillis, so its day string is in the days
        // list.
        day = DateFormatter.format(initial, false);
        hour = twoDigits(cal.get(Calendar.HOUR_OF_DAY));
        minute = twoDigits(cal.get(Calendar.MINUTE));
        // setData undoes any turning of the wheels, so the indexes below are the lists' own.
        dayPicker.setData(days);
        hourPicker.setData(hours);
        minutePicker.setData(minutes);
        // Selecting by each list's index makes the wheels agree with the fields before the user
        // turns any wheel.
        dayPicker.setSelected(days.indexOf(day));
        hourPicker.setSelected(hours.indexOf(hour));
        minutePicker.setSelected(minutes.indexOf(minute));
        hourPicker.setVisibility(showTime ? View.VISIBLE : View.GONE);
        minutePicker.setVisibility(showTime ? View.VISIBLE : View.GONE);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        // 0 means no window animation.
        window.setWindowAnimations(showAnim ? android.R.style.Animation_InputMethod : 0);
        dialog.show();
        // Set after show so the bottom window spans the full screen width and takes the height of
        // its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
