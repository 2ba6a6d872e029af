package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the view of the borax12 range time picker (com.borax12.materialdaterangepicker, not
 * served): it holds the stand-in TimePickerDialog's start and end pickers, one above the other.
 */
public class BetterRadialPickerLayout extends LinearLayout {

    public BetterRadialPickerLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
