// Stand-in for Android-PickerView: a date-and-time picker dialog (platform DatePicker and TimePicker)
// that hands the chosen time, kept inside the range, to the listener when submitted.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

/**
 * This stub shows a platform AlertDialog holding a DatePicker and a TimePicker, where
 * Android-PickerView shows scrolling wheels. The chosen time is clamped into the start and end
 * range each time a field changes and again on submit.
 */
public class TimePickerView {
    private final TimePickerBuilder options;
    private final Calendar selected = Calendar.getInstance();

    public TimePickerView(TimePickerBuilder options) {
        this.options = options;
    }

    public void show() {
        clamp(selected);
        final boolean[] type = options.type;
        LinearLayout content = new LinearLayout(options.context);
        content.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(options.context);
        final TimePicker timePicker = new TimePicker(options.context);
        if (options.startDate != null) {
            datePicker.setMinDate(dayStart(options.startDate));
        }
        if (options.endDate != null) {
            datePicker.setMaxDate(options.endDate.getTimeInMillis());
        }
        datePicker.updateDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        timePicker.setHour(selected.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(type[4] ? selected.get(Calendar.MINUTE) : 0);
        if (type[0] || type[1] || type[2]) {
            content.addView(datePicker);
        }
        if (type[3] || type[4]) {
            content.addView(timePicker);
        }
        final AlertDialog dialog = new AlertDialog.Builder(options.context)
                .setTitle(title(selected))
                .setView(content)
                .setNegativeButton(options.cancelText != null ? options.cancelText : options.context.getString(android.R.string.cancel), null)
                .setPositiveButton(options.submitText != null ? options.submitText : options.context.getString(android.R.string.ok), null)
                .create();
        dialog.setCanceledOnTouchOutside(options.outSideCancelable);
        final Runnable read = new Runnable() {
            @Override
            public void run() {
                // Seconds can never be picked in this stub, even when type[5] is set, so the
                // result always has zero seconds and milliseconds, unlike the library's seconds
                // wheel.
                selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        type[3] ? timePicker.getHour() : 0, type[4] ? timePicker.getMinute() : 0, 0);
                selected.set(Calendar.MILLISECOND, 0);
                clamp(selected);
                dialog.setTitle(title(selected));
            }
        };
        datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                read.run();
            }
        });
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                read.run();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        read.run();
                        dialog.dismiss();
                        if (options.listener != null) {
                            options.listener.onTimeSelect(selected.getTime(), v);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /** The chosen time as text, each shown field followed by its label. */
    private String title(Calendar c) {
        int[] values = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (options.type[i]) {
                sb.append(i < 3 ? String.valueOf(values[i]) : String.format("%02d", values[i])).append(options.labels[i]);
            }
        }
        return sb.toString().trim();
    }

    private void clamp(Calendar c) {
        if (options.startDate != null && c.before(options.startDate)) {
            c.setTimeInMillis(options.startDate.getTimeInMillis());
        }
        if (options.endDate != null && c.after(options.endDate)) {
            c.setTimeInMillis(options.endDate.getTimeInMillis());
        }
    }

    private static long dayStart(Calendar c) {
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d.getTimeInMillis();
    }
}
