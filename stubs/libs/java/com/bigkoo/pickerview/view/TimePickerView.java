// Stand-in for Android-PickerView (com.bigkoo.pickerview), which no registry serves.
// A date/time picker shown as a dialog with one NumberPicker per shown field (year, month, day,
// hour, minute, second); submit reports the picked date, kept within the range given. Fields
// not shown keep the values of the date set with setDate.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final Context context;
    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final Calendar startDate;
    private final Calendar endDate;
    private final Calendar date;
    private final NumberPicker[] pickers = new NumberPicker[FIELDS.length];

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type,
                          Calendar startDate, Calendar endDate, Calendar date) {
        this.context = context;
        this.listener = listener;
        this.type = type;
        this.startDate = startDate;
        this.endDate = endDate;
        this.date = date;
    }

    public void show() {
        Calendar current = clamp((Calendar) (date != null ? date : Calendar.getInstance()).clone());
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < FIELDS.length; i++) {
            if (i >= type.length || !type[i]) {
                continue;
            }
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(minOf(i));
            picker.setMaxValue(maxOf(i, current));
            picker.setValue(valueOf(i, current));
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                    refresh();
                }
            });
            pickers[i] = picker;
            row.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        final AlertDialog[] dialog = new AlertDialog[1];
        // Each show() builds a new dialog of NumberPickers here, where the library shows its own
        // wheel views. The submit and cancel labels are the platform's fixed OK and Cancel.
        dialog[0] = new AlertDialog.Builder(context)
                .setView(row)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onTimeSelect(picked().getTime(), dialog[0].getButton(DialogInterface.BUTTON_POSITIVE));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog[0].show();
    }

    /** The date the shown pickers name, with unshown fields from the set date, within the range. */
    private Calendar picked() {
        Calendar base = date != null ? date : Calendar.getInstance();
        Calendar c = (Calendar) base.clone();
        int day = base.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < FIELDS.length; i++) {
            if (pickers[i] == null) {
                continue;
            }
            if (FIELDS[i] == Calendar.DAY_OF_MONTH) {
                day = pickers[i].getValue();
            } else if (FIELDS[i] == Calendar.MONTH) {
                c.set(Calendar.MONTH, pickers[i].getValue() - 1);
            } else {
                c.set(FIELDS[i], pickers[i].getValue());
            }
        }
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return clamp(c);
    }

    /** Puts the pickers on the date they name, fixing the day count of the month and the range. */
    private void refresh() {
        Calendar c = picked();
        for (int i = 0; i < FIELDS.length; i++) {
            if (pickers[i] != null) {
                pickers[i].setMaxValue(maxOf(i, c));
                pickers[i].setValue(valueOf(i, c));
            }
        }
    }

    private Calendar clamp(Calendar c) {
        if (startDate != null && c.before(startDate)) {
            return (Calendar) startDate.clone();
        }
        if (endDate != null && c.after(endDate)) {
            return (Calendar) endDate.clone();
        }
        return c;
    }

    private int minOf(int i) {
        switch (FIELDS[i]) {
            case Calendar.YEAR:
                return startDate != null ? startDate.get(Calendar.YEAR) : 1900;
            case Calendar.MONTH:
            case Calendar.DAY_OF_MONTH:
                return 1;
            default:
                return 0;
        }
    }

    private int maxOf(int i, Calendar c) {
        switch (FIELDS[i]) {
            case Calendar.YEAR:
                return endDate != null ? endDate.get(Calendar.YEAR) : 2100;
            case Calendar.MONTH:
                return 12;
            case Calendar.DAY_OF_MONTH:
                return c.getActualMaximum(Calendar.DAY_OF_MONTH);
            case Calendar.HOUR_OF_DAY:
                return 23;
            default:
                return 59;
        }
    }

    private int valueOf(int i, Calendar c) {
        return FIELDS[i] == Calendar.MONTH ? c.get(Calendar.MONTH) + 1 : c.get(FIELDS[i]);
    }
}
