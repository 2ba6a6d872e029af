/*
 * Builds an AlertDialog holding two framework TimePickers, start above end, seeded from the times
 * packed into the arguments; OK passes both pickers' values to the listener.
 */
package com.borax12.materialdaterangepicker.time;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for the borax12 range TimePickerDialog (com.borax12.materialdaterangepicker.time, not
 * served): a start and an end TimePicker; OK hands both times to the OnTimeSetListener.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(BetterRadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener listener;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putIntArray("times", new int[]{hourOfDay, minute, hourOfDayEnd, minuteEnd});
        arguments.putBoolean("is24HourMode", is24HourMode);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Writes into the arguments from newInstance, which must come first; onShow reads it back and
     * only tints the OK and Cancel text.
     */
    public void setAccentColor(int color) {
        getArguments().putInt("accentColor", color);
    }

    private TimePicker addPicker(BetterRadialPickerLayout layout, int hourOfDay, int minute) {
        TimePicker picker = new TimePicker(getActivity());
        picker.setIs24HourView(getArguments().getBoolean("is24HourMode"));
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        layout.addView(picker);
        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int[] times = getArguments().getIntArray("times");
        final BetterRadialPickerLayout layout = new BetterRadialPickerLayout(getActivity());
        final TimePicker start = addPicker(layout, times[0], times[1]);
        final TimePicker end = addPicker(layout, times[2], times[3]);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            listener.onTimeSet(layout, start.getHour(), start.getMinute(), end.getHour(), end.getMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                int accentColor = getArguments().getInt("accentColor");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
            }
        });
        return dialog;
    }
}
