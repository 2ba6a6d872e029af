/*
 * Lets the user create a new calendar event or edit an existing one, keeping every edited value in
 * view tags until the done action copies them into the event and hands it to CalendarEvents.
 * onCreate takes the event from the hosting CreateOrEditEventActivity and seeds default
 * preferences. bindViews fills the tags from the event, or for a new event (id 0) from those
 * preferences, and refreshViews redraws texts, icons and accent colors from the tags. The date,
 * time and repeat-end pickers write tags directly, while the color, notification and repeat
 * pickers report through PickerCallback; for a new event their choice goes into preferences, whose
 * change listener triggers the redraw. Edits call notifyChanged so the activity learns the
 * modified state and current color, and the event listener callbacks close the screen once the
 * event is added, changed or deleted.
 */
package me.lam.calendarplus.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.events.list.BaseCalendarFragment;
import app.events.list.ColorPickerDialogFragment;
import app.events.list.ListPickerDialogFragment;
import app.events.list.PositionPickerDialogFragment;
import provider.RepeatType;

import com.borax12.materialdaterangepicker.time.BetterRadialPickerLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Calendar;

import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.R;
import me.lam.calendarplus.activities.CreateOrEditEventActivity;

/**
 * Acts as its own listener for clicks, the all-day switch, preference changes, text edits and
 * CalendarEvents; only the title field gets a separate watcher, created in bindViews.
 */
public final class CreateOrEditEventFragment extends BaseCalendarFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher, CalendarEvents.EventListener {

    /**
     * The event under edit; an id of 0 marks a new event and selects the preference-backed path
     * throughout. Its fields are only overwritten in onOptionsItemSelected, so until then
     * bindViews and the reminder mapping read the stored values while the edits live in view tags.
     */
    private CalendarEvents.EventData event;
    /**
     * Default shared preferences, assigned in onCreate after the defaults are seeded; for a new
     * event they hold the chosen color, notification index, repeat index and all-day flag.
     */
    private SharedPreferences preferences;

    /**
     * Its tag holds the chosen color as an int; notifyChanged, the done action, the pickers and
     * refreshViews read it back with Integer.parseInt.
     */
    private View colorView;
    private EditText titleEdit;
    private ImageView clearLocationButton;
    private Space spacer;
    private EditText locationEdit;
    private ImageView colorIcon;
    private ImageView dateIcon;
    private TextView dateLabel;
    /**
     * Its tag holds the timed begin in epoch milliseconds; the view itself only shows the
     * formatted time.
     */
    private TextView startDateView;
    private TextView accentText;
    /**
     * Its tag holds the timed end in epoch milliseconds; when the end's time of day is earlier
     * than the start's, showTimePicker places it on the following day.
     */
    private TextView endDateView;
    /**
     * Its tag holds midnight of the all-day date in milliseconds, kept apart from the timed start
     * so toggling the switch can return to either.
     */
    private TextView allDayDateView;
    private SwitchCompat allDaySwitch;
    /**
     * Its tag holds the index into R.array.event_notification_names of the chosen reminder.
     */
    private TextView notificationView;
    private ImageView notificationIcon;
    /**
     * Its tag holds the repeat choice as one index used both into R.array.event_repeat_names and
     * into RepeatType.values(), so the two must stay in the same order.
     */
    private TextView repeatView;
    private ImageView repeatIcon;
    private View repeatRow;
    private ImageView repeatEndIcon;
    private ImageView clearRepeatEndButton;
    /**
     * Its tag holds the repeat end as epoch milliseconds at midnight of the last day, or 0 for no
     * end; the text is only a formatted copy of that tag.
     */
    private EditText repeatEndEdit;
    private ImageView locationIcon;
    private ImageView noteIcon;
    private EditText noteEdit;
    private ImageView urlIcon;
    private EditText urlEdit;

    /**
     * CalendarEvents stores the event; the screen is left from onEventAdded or onEventChanged when
     * CalendarEvents reports it, not here.
     */
    private void saveEvent() {
        CalendarEvents.saveEvent(getContext(), this.event);
    }

    private void onEmptyAction() {
        // Do nothing
    }

    // Tints the text cursor through TextView's hidden editor fields; failures are ignored
    private void tintCursor(EditText editText, int color) {
        // Reads the cursor drawable resource id from the view, then replaces the editor's cursor
        // drawable array with tinted copies of that drawable.
        try {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            // Each of the two array entries gets its own freshly loaded and tinted copy, so they
            // do not share one drawable instance.
            fCursorDrawable.set(editor, new Drawable[]{tintDrawable(ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes), color), tintDrawable(ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes), color)});
        } catch (Throwable ignored) {
            // Do nothing
        }
    }

    /**
     * Reads the current color from colorView's tag. Throws when getActivity() is not a
     * CreateOrEditEventActivity, including when it returns null.
     */
    private void notifyChanged(boolean modified) {
        if (getActivity() instanceof CreateOrEditEventActivity) {
            // The tag may hold an Integer boxed from a preference or a picker, so it is read back
            // through toString rather than cast.
            int color = Integer.parseInt(colorView.getTag().toString());
            CreateOrEditEventActivity activity = (CreateOrEditEventActivity) getActivity();
            activity.setModified(modified, color);
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Writes each default only when its key is absent, so choices already stored for new events
     * survive later launches. Color is stored as a color value, notification and repeat as indexes
     * into their name arrays, found by matching the default label; if no label matches, the key
     * stays absent and later reads fall back to 0.
     */
    private void initDefaultPreferences() {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (!defaultPreferences.contains("KEY_EVENT_COLOR")) {
            // Values and names are parallel arrays: the index of the name equal to
            // R.string.event_blue selects the color value that is stored.
            int[] mEventColorValues = getContext().getResources().getIntArray(R.array.event_colors_values);
            String[] mEventColorNames = getContext().getResources().getStringArray(R.array.event_colors_names);
            String DEFAULT_EVENT_COLOR = getContext().getString(R.string.event_blue);
            for (int i = 0, mEventColorNamesLength = mEventColorNames.length; i < mEventColorNamesLength; ++i) {
                if (DEFAULT_EVENT_COLOR.equals(mEventColorNames[i])) {
                    defaultPreferences.edit().putInt("KEY_EVENT_COLOR", mEventColorValues[i]).apply();
                    break;
                }
            }
        }
        if (!defaultPreferences.contains("KEY_EVENT_NOTIFICATION")) {
            String[] mEventNotificationNames = getContext().getResources().getStringArray(R.array.event_notification_names);
            String DEFAULT_EVENT_NOTIFICATION = getContext().getString(R.string.none);
            for (int i = 0, mEventNotificationNamesLength = mEventNotificationNames.length; i < mEventNotificationNamesLength; ++i) {
                if (DEFAULT_EVENT_NOTIFICATION.equals(mEventNotificationNames[i])) {
                    // Stores the position i rather than the text, because refreshViews and the
                    // pickers treat this preference as an array index.
                    defaultPreferences.edit().putInt("KEY_EVENT_NOTIFICATION", i).apply();
                    break;
                }
            }
        }
        if (!defaultPreferences.contains("KEY_EVENT_REPEAT")) {
            String[] mEventRepeatNames = getContext().getResources().getStringArray(R.array.event_repeat_names);
            String DEFAULT_EVENT_REPEAT = getContext().getString(R.string.repeat_does_not_repeat);
            for (int i = 0, mEventRepeatNamesLength = mEventRepeatNames.length; i < mEventRepeatNamesLength; ++i) {
                if (DEFAULT_EVENT_REPEAT.equals(mEventRepeatNames[i])) {
                    // Same scheme as the notification default: the index of the 'does not repeat'
                    // label is stored.
                    defaultPreferences.edit().putInt("KEY_EVENT_REPEAT", i).apply();
                    break;
                }
            }
        }
        if (!defaultPreferences.contains("KEY_EVENT_ALL_DAY")) {
            defaultPreferences.edit().putBoolean("KEY_EVENT_ALL_DAY", false).apply();
        }
    }

    /**
     * Reads this.event and preferences, so it must run after onCreate; it fills every state tag
     * before refreshViews first reads them from onActivityCreated.
     */
    private void bindViews(View v) {
        // Midnight of the event's begin day seeds the all-day date, whatever time of day the event
        // itself has.
        Calendar midnightBegin = Calendar.getInstance();
        midnightBegin.setTimeInMillis(this.event.beginTime);
        midnightBegin.set(Calendar.HOUR_OF_DAY, 0);
        midnightBegin.set(Calendar.MINUTE, 0);
        midnightBegin.set(Calendar.SECOND, 0);
        midnightBegin.set(Calendar.MILLISECOND, 0);
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(this.event.beginTime);
        // For a new event the begin is rounded to a whole hour. Hour 23 becomes 00:00 of the same
        // day; on today the next hour is used, so 14:37 turns into 15:00; on any other day the
        // hour after now is applied, so at 14:37 a begin on another day becomes 15:00 on that day.
        if (this.event.id == 0) {
            begin.set(Calendar.MINUTE, 0);
            begin.set(Calendar.SECOND, 0);
            begin.set(Calendar.MILLISECOND, 0);
            if (begin.get(Calendar.HOUR_OF_DAY) == begin.getMaximum(Calendar.HOUR_OF_DAY)) {
                begin.set(Calendar.HOUR_OF_DAY, 0);
            } else if (DateUtils.isToday(begin.getTimeInMillis())) {
                begin.add(Calendar.HOUR_OF_DAY, 1);
            } else {
                Calendar now = Calendar.getInstance();
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                if (now.get(Calendar.HOUR_OF_DAY) == now.getMaximum(Calendar.HOUR_OF_DAY)) {
                    now.set(Calendar.HOUR_OF_DAY, 0);
                } else {
                    now.add(Calendar.HOUR_OF_DAY, 1);
                }
                begin.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
            }
        }
        // A new event lasts one hour from the rounded begin; an existing one keeps its stored end.
        Calendar end = Calendar.getInstance();
        if (this.event.id == 0) {
            end.setTimeInMillis(begin.getTimeInMillis());
            end.add(Calendar.HOUR_OF_DAY, 1);
        } else {
            end.setTimeInMillis(this.event.endTime);
        }
        colorView = v.findViewById(android.R.id.background);
        titleEdit = v.findViewById(R.id.title_edit);
        colorIcon = v.findViewById(R.id.color_icon);
        colorIcon.setOnClickListener(this);
        v.findViewById(R.id.date_area).setOnClickListener(this);
        dateIcon = v.findViewById(R.id.date_icon);
        dateLabel = v.findViewById(R.id.date_label);
        startDateView = v.findViewById(R.id.start_date_view);
        accentText = v.findViewById(R.id.accent_text);
        endDateView = v.findViewById(R.id.end_date_view);
        allDayDateView = v.findViewById(R.id.all_day_date_view);
        // These three tags are the working copy of the dates; refreshViews, the pickers and the
        // done action read them from here on.
        allDayDateView.setTag(midnightBegin.getTimeInMillis());
        startDateView.setTag(begin.getTimeInMillis());
        endDateView.setTag(end.getTimeInMillis());
        allDaySwitch = v.findViewById(R.id.all_day_switch);
        v.findViewById(R.id.notification_area).setOnClickListener(this);
        notificationIcon = v.findViewById(R.id.notification_icon);
        notificationView = v.findViewById(R.id.notification_view);
        v.findViewById(R.id.repeat_area).setOnClickListener(this);
        repeatIcon = v.findViewById(R.id.repeat_icon);
        repeatView = v.findViewById(R.id.repeat_view);
        repeatRow = v.findViewById(R.id.repeat_row);
        repeatEndIcon = v.findViewById(R.id.repeat_end_icon);
        clearRepeatEndButton = v.findViewById(R.id.clear_repeat_end_button);
        clearRepeatEndButton.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_clear), ContextCompat.getColor(getContext(), R.color._dark_gray)));
        clearRepeatEndButton.setOnClickListener(this);
        repeatEndEdit = v.findViewById(R.id.repeat_end_edit);
        // Taps on the repeat end field reach onClick and open showRepeatEndPicker; with focus in
        // touch mode off, no keyboard appears.
        repeatEndEdit.setFocusableInTouchMode(false);
        repeatEndEdit.setOnClickListener(this);
        locationIcon = v.findViewById(R.id.location_icon);
        clearLocationButton = v.findViewById(R.id.clear_location_button);
        clearLocationButton.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_clear), ContextCompat.getColor(getContext(), R.color._dark_gray)));
        clearLocationButton.setOnClickListener(this);
        spacer = v.findViewById(R.id.spacer);
        locationEdit = v.findViewById(R.id.location_edit);
        noteIcon = v.findViewById(R.id.note_icon);
        noteEdit = v.findViewById(R.id.note_edit);
        urlIcon = v.findViewById(R.id.url_icon);
        urlEdit = v.findViewById(R.id.url_edit);

        // Existing events are loaded from the event itself; new events, in the else branch, take
        // their starting choices from preferences.
        if (this.event.id != 0) {
            colorView.setTag(this.event.color);
            titleEdit.setText(this.event.title);
            locationEdit.setText(this.event.location);
            noteEdit.setText(this.event.note);
            urlEdit.setText(this.event.url);
            int beginHours = begin.get(Calendar.HOUR_OF_DAY);
            int endHours = end.get(Calendar.HOUR_OF_DAY);
            int beginMinutes = begin.get(Calendar.MINUTE);
            int endMinutes = end.get(Calendar.MINUTE);
            int beginSeconds = begin.get(Calendar.SECOND);
            int endSeconds = end.get(Calendar.SECOND);
            int beginMillis = begin.get(Calendar.MILLISECOND);
            int endMillis = end.get(Calendar.MILLISECOND);
            // The switch starts on only when begin and end are both exactly midnight and exactly
            // DAY_IN_MILLIS apart, such as 00:00 to 00:00 the next day; a day whose length differs
            // from DAY_IN_MILLIS, as on a clock shift, fails the oneDay test.
            boolean oneDay = end.getTimeInMillis() - begin.getTimeInMillis() == DateUtils.DAY_IN_MILLIS;
            allDaySwitch.setChecked((beginHours == 0 && endHours == 0) && (beginMinutes == 0 && endMinutes == 0) && (beginSeconds == 0 && endSeconds == 0) && (beginMillis == 0 && endMillis == 0) && oneDay);
            long beginTime = this.event.beginTime;
            long notificationTime = this.event.notificationTime;
            // The stored reminder is an absolute time and its gap to the begin picks the label: a
            // begin at 09:00 and a reminder at 08:45 give 15 minutes. A reminder time of 0 means
            // none, and a gap outside the listed ones throws.
            long delta = beginTime - notificationTime;
            if (notificationTime == 0) { // None
                notificationView.setText(R.string.none);
            } else if (delta == 0) { // At time of event
                notificationView.setText(R.string.pref_event_zero_minutes);
            } else if (delta == 5 * DateUtils.MINUTE_IN_MILLIS) { // 5 minutes
                notificationView.setText(R.string.pref_event_five_minutes);
            } else if (delta == 15 * DateUtils.MINUTE_IN_MILLIS) { // 15 minutes
                notificationView.setText(R.string.pref_event_15_minutes);
            } else if (delta == 30 * DateUtils.MINUTE_IN_MILLIS) { // 30 minutes
                notificationView.setText(R.string.pref_event_thirty_minutes);
            } else if (delta == 60 * DateUtils.MINUTE_IN_MILLIS) { // 60 minutes
                notificationView.setText(R.string.pref_one_hour);
            } else if (delta == DateUtils.DAY_IN_MILLIS) { // 1 day
                notificationView.setText(R.string.one_day);
            } else if (delta == 2 * DateUtils.DAY_IN_MILLIS) { // 2 days
                notificationView.setText(R.string.two_days);
            } else if (delta == 7 * DateUtils.DAY_IN_MILLIS) { // 7 days
                notificationView.setText(R.string.one_week);
            } else {
                throw new RuntimeException();
            }

            // The tag becomes the index of the label just shown, matched by text in the
            // notification names array, so each label set above must also appear in that array.
            String[] mEventNotificationNames = getContext().getResources().getStringArray(R.array.event_notification_names);
            String eventNotification = notificationView.getText().toString();
            for (int i = 0, mEventNotificationNamesLength = mEventNotificationNames.length; i < mEventNotificationNamesLength; ++i) {
                if (eventNotification.equals(mEventNotificationNames[i])) {
                    notificationView.setTag(i);
                    break;
                }
            }

            // Maps the stored RepeatType to its label; any type not listed throws.
            switch (this.event.repeat) { // Repeat
                case EVERY_DAY: {
                    repeatView.setText(R.string.repeat_daily);
                    break;
                }
                case EVERY_WEEK: {
                    repeatView.setText(R.string.repeat_weekly);
                    break;
                }
                case EVERY_MONTH: {
                    repeatView.setText(R.string.repeat_monthly);
                    break;
                }
                case EVERY_YEAR: {
                    repeatView.setText(R.string.repeat_yearly);
                    break;
                }
                case DOES_NOT_REPEAT: {
                    repeatView.setText(R.string.repeat_does_not_repeat);
                    break;
                }
                default: {
                    throw new RuntimeException();
                }
            }

            // As for notifications, the repeat tag is the index of the shown label in the repeat
            // names array, and the next check uses that same index into RepeatType.values().
            String[] mEventRepeatNames = getContext().getResources().getStringArray(R.array.event_repeat_names);
            String eventRepeat = repeatView.getText().toString();
            for (int i = 0, mEventRepeatNamesLength = mEventRepeatNames.length; i < mEventRepeatNamesLength; ++i) {
                if (eventRepeat.equals(mEventRepeatNames[i])) {
                    repeatView.setTag(i);
                    break;
                }
            }

            // A repeating event shows the end row; a stored end of 0 means no end and empties the
            // field, otherwise the field shows the end date.
            if (RepeatType.DOES_NOT_REPEAT != RepeatType.values()[Integer.parseInt(repeatView.getTag().toString())]) {
                long repeatEndTime = this.event.endRepeatTime;
                // maxEnd is the last moment of the repeat end day, 23:59:59.999, so a begin
                // anywhere on that day still passes the check below.
                Calendar maxEnd = Calendar.getInstance();
                maxEnd.setTimeInMillis(repeatEndTime);
                maxEnd.set(Calendar.HOUR_OF_DAY, maxEnd.getMaximum(Calendar.HOUR_OF_DAY));
                maxEnd.set(Calendar.MINUTE, maxEnd.getMaximum(Calendar.MINUTE));
                maxEnd.set(Calendar.SECOND, maxEnd.getMaximum(Calendar.SECOND));
                maxEnd.set(Calendar.MILLISECOND, maxEnd.getMaximum(Calendar.MILLISECOND));
                if (repeatEndTime == 0) {
                    repeatRow.setVisibility(View.VISIBLE);
                    if (!repeatEndEdit.getText().toString().equals("")) {
                        repeatEndEdit.setText(null);
                    }
                } else {
                    // A begin later than the end of the repeat end day throws instead of being
                    // shown.
                    if (this.event.beginTime > maxEnd.getTimeInMillis()) {
                        throw new RuntimeException();
                    }
                    repeatRow.setVisibility(View.VISIBLE);
                    String untilDate = DateUtils.formatDateTime(getContext(), repeatEndTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                    if (!repeatEndEdit.getText().toString().equals(untilDate)) {
                        repeatEndEdit.setText(untilDate);
                    }
                }
                // The tag keeps the stored end, or 0, which the done action writes back unchanged
                // if the user leaves it alone.
                repeatEndEdit.setTag(repeatEndTime);
            } else {
                repeatRow.setVisibility(View.GONE);
                if (!repeatEndEdit.getText().toString().equals("")) {
                    repeatEndEdit.setText(null);
                }
                repeatEndEdit.setTag(0);
            }
        } else {
            // A new event's color, reminder, all-day flag and repeat come from preferences, which
            // the pickers and the all-day switch update while creating, so a new event starts with
            // the last choices made there.
            colorView.setTag(preferences.getInt("KEY_EVENT_COLOR", 0));
            notificationView.setTag(preferences.getInt("KEY_EVENT_NOTIFICATION", 0));
            allDaySwitch.setChecked(preferences.getBoolean("KEY_EVENT_ALL_DAY", false));
            int repeat = preferences.getInt("KEY_EVENT_REPEAT", 0);
            repeatView.setTag(repeat);
            // A repeating default gets a suggested end measured from midnight of the begin day: 10
            // days for daily, 2 months for weekly, 1 year for monthly, 5 years for yearly. A
            // weekly event beginning on the 5th of a month thus ends on the 5th two months later.
            if (RepeatType.DOES_NOT_REPEAT.ordinal() != repeat) {
                repeatRow.setVisibility(View.VISIBLE);
                Calendar temp = Calendar.getInstance();
                temp.setTimeInMillis(this.event.beginTime);
                temp.set(Calendar.HOUR_OF_DAY, 0);
                temp.set(Calendar.MINUTE, 0);
                temp.set(Calendar.SECOND, 0);
                temp.set(Calendar.MILLISECOND, 0);

                switch (RepeatType.values()[repeat]) {
                    case EVERY_DAY: {
                        // Daily adds a fixed 10 × DAY_IN_MILLIS rather than ten calendar days.
                        temp.setTimeInMillis(temp.getTimeInMillis() + 10 * DateUtils.DAY_IN_MILLIS);
                        break;
                    }
                    case EVERY_WEEK: {
                        temp.add(Calendar.MONTH, 2);
                        break;
                    }
                    case EVERY_MONTH: {
                        temp.add(Calendar.YEAR, 1);
                        break;
                    }
                    case EVERY_YEAR: {
                        temp.add(Calendar.YEAR, 5);
                        break;
                    }
                    default: {
                        throw new RuntimeException();
                    }
                }

                repeatEndEdit.setTag(temp.getTimeInMillis());
                String untilDate = DateUtils.formatDateTime(getContext(), temp.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                if (!repeatEndEdit.getText().toString().equals(untilDate)) {
                    repeatEndEdit.setText(untilDate);
                }
            } else {
                repeatRow.setVisibility(View.GONE);
                if (!repeatEndEdit.getText().toString().equals("")) {
                    repeatEndEdit.setText(null);
                }
                repeatEndEdit.setTag(0);
            }
        }

        // Shows either the all-day date or the timed date row, matching the switch state just set.
        if (allDaySwitch.isChecked()) {
            allDayDateView.setVisibility(View.VISIBLE);
            ((View) dateLabel.getParent()).setVisibility(View.GONE);
        } else {
            allDayDateView.setVisibility(View.GONE);
            ((View) dateLabel.getParent()).setVisibility(View.VISIBLE);
        }

        // Listeners are attached only now, after the fields and the switch were filled, so loading
        // the initial values does not report a modification.
        allDaySwitch.setOnCheckedChangeListener(this);
        repeatEndEdit.addTextChangedListener(this);
        locationEdit.addTextChangedListener(this);
        noteEdit.addTextChangedListener(this);
        urlEdit.addTextChangedListener(this);
        // The title gets its own watcher that only reports a modification, since it has no icon
        // for refreshViews to re-tint.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyChanged(true);
            }
        });

        ((ViewGroup) v.findViewById(R.id.edit_container)).setLayoutTransition(new LayoutTransition());
    }

    /**
     * Picks the all-day date, starting from the date in allDayDateView's tag. The chosen day is
     * stored as its midnight; if that lies after the repeat end of a repeating event, the end is
     * dropped to 0, then the change is reported and the views redrawn.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(allDayDateView.getTag().toString()));
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePicker = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                try {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DATE, dayOfMonth);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    allDayDateView.setTag(calendar.getTimeInMillis());
                    RepeatType repeatType = RepeatType.values()[Integer.parseInt(repeatView.getTag().toString())];
                    // Both values are midnights, so picking the repeat end day itself keeps the
                    // end; only a later day drops it.
                    if (calendar.getTimeInMillis() > Long.parseLong(repeatEndEdit.getTag().toString())) {
                        if (repeatType != RepeatType.DOES_NOT_REPEAT) {
                            repeatEndEdit.setTag(0);
                        }
                    }
                    notifyChanged(true);
                    refreshViews(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        // The accent color comes from preferences for a new event and from the color tag
        // otherwise, the same rule refreshViews uses.
        datePicker.setAccentColor(event.id == 0 ? preferences.getInt("KEY_EVENT_COLOR", 0) : Integer.parseInt(colorView.getTag().toString()));
        datePicker.show(getChildFragmentManager(), "BetterDatePickerDialog");
    }

    /**
     * Opens at the current repeat end, or, when there is none, at a suggested end computed from
     * the start in use with the same offsets bindViews applies to new events.
     */
    private void showRepeatEndPicker() {
        final RepeatType repeatType = RepeatType.values()[Integer.parseInt(repeatView.getTag().toString())];
        final Calendar calendar = Calendar.getInstance();
        // The start in use is the all-day midnight when the switch is on, otherwise the timed
        // start.
        final long beginTime = Long.parseLong((allDaySwitch.isChecked() ? allDayDateView : startDateView).getTag().toString());
        calendar.setTimeInMillis(Long.parseLong(repeatEndEdit.getTag().toString()));
        if (calendar.getTimeInMillis() == 0) {
            // Here the offset is added to the start itself, not to its midnight; onDateSet resets
            // the picked day to midnight anyway.
            calendar.setTimeInMillis(beginTime);
            switch (repeatType) {
                case EVERY_DAY: {
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + 10 * DateUtils.DAY_IN_MILLIS);
                    break;
                }
                case EVERY_WEEK: {
                    calendar.add(Calendar.MONTH, 2);
                    break;
                }
                case EVERY_MONTH: {
                    calendar.add(Calendar.YEAR, 1);
                    break;
                }
                case EVERY_YEAR: {
                    calendar.add(Calendar.YEAR, 5);
                    break;
                }
                default: {
                    throw new RuntimeException();
                }
            }
        }
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePicker = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Calendar maxEnd = Calendar.getInstance();
                maxEnd.setTimeInMillis(calendar.getTimeInMillis());
                maxEnd.set(Calendar.HOUR_OF_DAY, maxEnd.getMaximum(Calendar.HOUR_OF_DAY));
                maxEnd.set(Calendar.MINUTE, maxEnd.getMaximum(Calendar.MINUTE));
                maxEnd.set(Calendar.SECOND, maxEnd.getMaximum(Calendar.SECOND));
                maxEnd.set(Calendar.MILLISECOND, maxEnd.getMaximum(Calendar.MILLISECOND));
                // A start later than the last moment of the chosen day is refused with a Snackbar
                // and nothing is stored; the start's own day is allowed. With a start on the 10th
                // at 09:00 and an end picked on the 9th, maxEnd is the 9th at 23:59:59.999, so the
                // pick is refused.
                if (beginTime > maxEnd.getTimeInMillis() && repeatType != RepeatType.DOES_NOT_REPEAT) {
                    Snackbar.make(repeatEndEdit, R.string.repeat_end_day_after, Snackbar.LENGTH_LONG).show();
                } else {
                    // Only the midnight of the chosen day is stored, as bindViews and refreshViews
                    // expect in this tag.
                    repeatEndEdit.setTag(calendar.getTimeInMillis());
                    notifyChanged(true);
                    refreshViews(false);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        datePicker.setAccentColor(event.id == 0 ? preferences.getInt("KEY_EVENT_COLOR", 0) : Integer.parseInt(colorView.getTag().toString()));
        datePicker.show(getChildFragmentManager(), "BetterRepeatEndPickerDialog");
    }

    /**
     * Edits start and end time of a timed event in one range dialog, keeping the date of the
     * current start. The end goes on the same day, or on the next day when its time of day is
     * earlier than the start's.
     */
    private void showTimePicker() {
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(Long.parseLong(startDateView.getTag().toString()));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(Long.parseLong(endDateView.getTag().toString()));
        com.borax12.materialdaterangepicker.time.TimePickerDialog timePicker = com.borax12.materialdaterangepicker.time.TimePickerDialog.newInstance(new com.borax12.materialdaterangepicker.time.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(BetterRadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd) {
                Calendar timeStart = Calendar.getInstance();
                timeStart.setTimeInMillis(begin.getTimeInMillis());
                Calendar timeEnd = Calendar.getInstance();
                timeEnd.setTimeInMillis(begin.getTimeInMillis());
                // getMaximum(MINUTE) is 59, so this is 60 and both values are minutes since
                // midnight: 22:00 gives 1320 and 01:30 gives 90, and 1320 > 90 moves the end to
                // the next day at 01:30. Equal times keep both on one day.
                int minutesPerHour = begin.getMaximum(Calendar.MINUTE) + 1;
                int startTimeMinutes = hourOfDay * minutesPerHour + minute;
                int endTimeMinutes = hourOfDayEnd * minutesPerHour + minuteEnd;
                timeStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
                timeStart.set(Calendar.MINUTE, minute);
                // Only hour and minute change; seconds and milliseconds stay as in the old start.
                startDateView.setTag(timeStart.getTimeInMillis());
                if (startTimeMinutes > endTimeMinutes) {
                    // Adds a fixed DAY_IN_MILLIS to the start before the end's hour and minute are
                    // set.
                    timeEnd.setTimeInMillis(begin.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
                }
                timeEnd.set(Calendar.HOUR_OF_DAY, hourOfDayEnd);
                timeEnd.set(Calendar.MINUTE, minuteEnd);
                endDateView.setTag(timeEnd.getTimeInMillis());
                notifyChanged(true);
                refreshViews(false);
            }
        }, begin.get(Calendar.HOUR_OF_DAY), begin.get(Calendar.MINUTE), end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext()));
        timePicker.setAccentColor(event.id == 0 ? preferences.getInt("KEY_EVENT_COLOR", 0) : Integer.parseInt(colorView.getTag().toString()));
        timePicker.show(getChildFragmentManager(), "BetterTimePickerDialog");
    }

    /**
     * Does nothing when getActivity() is null. With onlyTextViews true, only the location, note and url
     * icons are re-tinted before the shared part below. With false, every colored and dated view
     * is redrawn.
     */
    private void refreshViews(boolean onlyTextViews) {
        if (getActivity() != null) {
            // For a new event the color comes from the preference, for an existing one from the
            // color tag; PickerCallback writes its choice into both for a new event.
            int backgroundColor = (event.id == 0 ? preferences.getInt("KEY_EVENT_COLOR", 0) : Integer.parseInt(colorView.getTag().toString()));
            int disabledColor = ContextCompat.getColor(getContext(), R.color._dark_gray);
            int greyColor = ContextCompat.getColor(getContext(), R.color._medium_gray);
            // The status bar view and the window's status bar take the event color when they
            // exist.
            View statusBarView = getActivity().findViewById(R.id.status_bar_view);
            if (statusBarView != null) {
                statusBarView.setBackgroundColor(backgroundColor);
            }
            Window window = getActivity().getWindow();
            if (window != null) {
                window.setStatusBarColor(toStatusBarColor(backgroundColor));
            }
            if (onlyTextViews) {
                locationIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_location_on), (TextUtils.isEmpty(locationEdit.getText().toString()) ? disabledColor : backgroundColor)));
                noteIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_description), (TextUtils.isEmpty(noteEdit.getText().toString()) ? disabledColor : backgroundColor)));
                urlIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_link), (TextUtils.isEmpty(urlEdit.getText().toString()) ? disabledColor : backgroundColor)));
            } else {
                colorView.setBackground(createColorBackground(getContext(), backgroundColor));
                tintCursor(titleEdit, backgroundColor);
                colorIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_color), backgroundColor));
                Calendar midnightBegin = Calendar.getInstance();
                midnightBegin.setTimeInMillis(Long.parseLong(allDayDateView.getTag().toString()));
                midnightBegin.set(Calendar.HOUR_OF_DAY, 0);
                midnightBegin.set(Calendar.MINUTE, 0);
                midnightBegin.set(Calendar.SECOND, 0);
                midnightBegin.set(Calendar.MILLISECOND, 0);
                Calendar begin = Calendar.getInstance();
                begin.setTimeInMillis(Long.parseLong(startDateView.getTag().toString()));
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(Long.parseLong(endDateView.getTag().toString()));
                // Only the day of year is compared to choose between a single date and a range.
                int beginDay = begin.get(Calendar.DAY_OF_YEAR);
                int endDay = end.get(Calendar.DAY_OF_YEAR);
                dateIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_date), backgroundColor));
                accentText.setTextColor(backgroundColor);
                startDateView.setText(DateUtils.formatDateTime(getContext(), begin.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
                endDateView.setText(DateUtils.formatDateTime(getContext(), end.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
                allDayDateView.setText(DateUtils.formatDateTime(getContext(), midnightBegin.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
                if (beginDay == endDay) {
                    dateLabel.setText(DateUtils.formatDateTime(getContext(), begin.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
                } else {
                    java.text.DateFormat format = java.text.DateFormat.getDateInstance();
                    // The range reads like 'begin > end' with the arrow in the event color; the
                    // color's low 24 bits become the hex font color, so 0xFF2196F3 gives '2196f3',
                    // and Html.fromHtml turns &gt; back into '>'.
                    dateLabel.setText(Html.fromHtml(format.format(begin.getTime()) + " <font color='#" + Integer.toHexString(backgroundColor & 0xffffff) + "'>&gt;</font> " + format.format(end.getTime())));
                }
                // Track and thumb follow the switch state, the event color when on and dark gray
                // when off; the track passes those colors through adjustAlpha with 0.2 and 0.1.
                allDaySwitch.setTrackDrawable(tintDrawable(allDaySwitch.getTrackDrawable(), allDaySwitch.isChecked() ? adjustAlpha(backgroundColor, 0.2f) : adjustAlpha(disabledColor, 0.1f)));
                allDaySwitch.getThumbDrawable().setColorFilter((allDaySwitch.isChecked() ? backgroundColor : disabledColor), PorterDuff.Mode.SRC_ATOP);
                allDaySwitch.setTextColor(allDaySwitch.isChecked() ? backgroundColor : Color.BLACK);
                String[] mEventNotificationNames = getContext().getResources().getStringArray(R.array.event_notification_names);
                // The label is rebuilt from the position, so after a refresh the text matches the
                // chosen entry; onOptionsItemSelected later parses this text to compute the
                // reminder.
                int eventNotificationPosition = (event.id == 0 ? preferences.getInt("KEY_EVENT_NOTIFICATION", 0) : Integer.parseInt(notificationView.getTag().toString()));
                String eventNotification = mEventNotificationNames[eventNotificationPosition];
                notificationView.setText(eventNotification);
                // Text is black for None and grey for any other reminder, while the icon takes the
                // event color only when a reminder is set.
                notificationView.setTextColor(getContext().getString(R.string.none).equals(notificationView.getText().toString()) ? Color.BLACK : greyColor);
                notificationIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_notification), (getContext().getString(R.string.none).equals(notificationView.getText().toString()) ? disabledColor : backgroundColor)));
                String[] mEventRepeatNames = getContext().getResources().getStringArray(R.array.event_repeat_names);
                // Same scheme as for notifications, with 'does not repeat' as the neutral choice.
                int eventRepeatPosition = (event.id == 0 ? preferences.getInt("KEY_EVENT_REPEAT", 0) : Integer.parseInt(repeatView.getTag().toString()));
                String eventRepeat = mEventRepeatNames[eventRepeatPosition];
                repeatView.setText(eventRepeat);
                repeatView.setTextColor(getContext().getString(R.string.repeat_does_not_repeat).equals(repeatView.getText().toString()) ? Color.BLACK : greyColor);
                repeatIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_repeat), (getContext().getString(R.string.repeat_does_not_repeat).equals(repeatView.getText().toString()) ? disabledColor : backgroundColor)));
                locationIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_location_on), (TextUtils.isEmpty(locationEdit.getText().toString()) ? disabledColor : backgroundColor)));
                tintCursor(locationEdit, backgroundColor);
                noteIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_description), (TextUtils.isEmpty(noteEdit.getText().toString()) ? disabledColor : backgroundColor)));
                tintCursor(noteEdit, backgroundColor);
                urlIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_link), (TextUtils.isEmpty(urlEdit.getText().toString()) ? disabledColor : backgroundColor)));
                tintCursor(urlEdit, backgroundColor);
            }

            // The clear button and the spacer take turns, so the row keeps its layout whether or
            // not a location is entered.
            if (TextUtils.isEmpty(locationEdit.getText())) {
                clearLocationButton.setVisibility(View.GONE);
                spacer.setVisibility(View.VISIBLE);
            } else {
                clearLocationButton.setVisibility(View.VISIBLE);
                spacer.setVisibility(View.GONE);
            }
            // INVISIBLE rather than GONE keeps the button's space when there is no end date.
            clearRepeatEndButton.setVisibility(TextUtils.isEmpty(repeatEndEdit.getText()) ? View.INVISIBLE : View.VISIBLE);
            repeatEndIcon.setImageDrawable(tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_until), (TextUtils.isEmpty(repeatEndEdit.getText().toString()) ? disabledColor : backgroundColor)));
            // Keeps the repeat end field in step with its tag. Text is only replaced when it
            // differs: repeatEndEdit's watcher calls refreshViews(true) again, and this guard lets
            // that second pass find nothing to change and stop.
            if (RepeatType.DOES_NOT_REPEAT == RepeatType.values()[Integer.parseInt(repeatView.getTag().toString())]) {
                repeatRow.setVisibility(View.GONE);
                if (!repeatEndEdit.getText().toString().equals("")) {
                    repeatEndEdit.setText(null);
                }
            } else {
                repeatRow.setVisibility(View.VISIBLE);
                long repeatEndTime = Long.parseLong(repeatEndEdit.getTag().toString());
                Calendar maxEnd = Calendar.getInstance();
                maxEnd.setTimeInMillis(repeatEndTime);
                maxEnd.set(Calendar.HOUR_OF_DAY, maxEnd.getMaximum(Calendar.HOUR_OF_DAY));
                maxEnd.set(Calendar.MINUTE, maxEnd.getMaximum(Calendar.MINUTE));
                maxEnd.set(Calendar.SECOND, maxEnd.getMaximum(Calendar.SECOND));
                maxEnd.set(Calendar.MILLISECOND, maxEnd.getMaximum(Calendar.MILLISECOND));
                // The check uses the start currently being edited, as the repeat end picker does.
                if (repeatEndTime != 0) {
                    // Throws when the start in use lies after the last moment of the end day;
                    // showDatePicker, showRepeatEndPicker and onCheckedChanged each drop or refuse
                    // such an end when they change the dates.
                    if (Long.parseLong((allDaySwitch.isChecked() ? allDayDateView : startDateView).getTag().toString()) > maxEnd.getTimeInMillis()) {
                        throw new RuntimeException();
                    }
                    String untilDate = DateUtils.formatDateTime(getContext(), repeatEndTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                    if (!repeatEndEdit.getText().toString().equals(untilDate)) {
                        repeatEndEdit.setText(untilDate);
                    }
                } else {
                    if (!repeatEndEdit.getText().toString().equals("")) {
                        repeatEndEdit.setText(null);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title depends on whether the event is new; this runs after onViewCreated, so the
        // tags from bindViews exist for the first refreshViews.
        getActivity().setTitle(event.id == 0 ? R.string.new_event : R.string.edit_event);
        setHasOptionsMenu(true);
        refreshViews(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with request code 1 and RESULT_OK is consumed here; every other result goes to
        // the superclass.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Picker dialogs carry their PickerCallback in the KEY_CALLBACK argument; whenever such a
        // child attaches, including after being recreated from saved state, the callback is
        // pointed back at this fragment.
        Object callback = childFragment.getArguments() == null ? null : childFragment.getArguments().getSerializable("KEY_CALLBACK");
        if (callback instanceof PickerCallback) {
            ((PickerCallback) callback).fragment = this;
        }
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // From API level S on, scheduling exact alarms needs the user's permission; if it is
        // missing, the system settings page for this package opens with request code 200.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 200);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment only runs inside CreateOrEditEventActivity, which must supply a non-null
        // event; otherwise creation fails at once. Defaults are seeded before preferences are
        // read, and both listeners registered here are removed in onDestroy.
        if (getActivity() instanceof CreateOrEditEventActivity) {
            this.event = ((CreateOrEditEventActivity) getActivity()).getEvent();
            if (this.event == null) {
                throw new RuntimeException();
            }
            initDefaultPreferences();
            preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            preferences.registerOnSharedPreferenceChangeListener(this);
            CalendarEvents.addListener(this);
        } else {
            throw new RuntimeException();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_or_edit_event, container, false);
    }

    /**
     * Unregisters both listeners added in onCreate.
     */
    @Override
    public void onDestroy() {
        CalendarEvents.removeListener(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            // Done copies every tag and field into the event and saves it. For an all-day event
            // the begin is the all-day midnight and the end exactly DAY_IN_MILLIS later, and the
            // timed end tag is ignored.
            boolean isAllDay = allDaySwitch.isChecked();
            String eventNotificationName = notificationView.getText().toString();
            long startTime;
            long notificationTime;
            long repeatEndTime;
            Calendar temp = Calendar.getInstance();
            temp.setTimeInMillis(Long.parseLong((isAllDay ? allDayDateView : startDateView).getTag().toString()));
            startTime = temp.getTimeInMillis();
            this.event.color = Integer.parseInt(colorView.getTag().toString());
            this.event.beginTime = startTime;
            this.event.endTime = (isAllDay ? this.event.beginTime + DateUtils.DAY_IN_MILLIS : Long.parseLong(endDateView.getTag().toString()));
            repeatEndTime = Long.parseLong(repeatEndEdit.getTag().toString());
            this.event.endRepeatTime = repeatEndTime;
            // The reminder is derived from the shown label and the begin: '15 minutes' with a
            // begin at 09:00 gives 08:45. None stores 0, and an unknown label throws.
            if (getString(R.string.none).equals(eventNotificationName)) { // None
                notificationTime = 0;
            } else if (getString(R.string.pref_event_zero_minutes).equals(eventNotificationName)) { // At time of event
                notificationTime = this.event.beginTime;
            } else if (getString(R.string.pref_event_five_minutes).equals(eventNotificationName)) { // 5 minutes
                notificationTime = this.event.beginTime - 5 * DateUtils.MINUTE_IN_MILLIS;
            } else if (getString(R.string.pref_event_15_minutes).equals(eventNotificationName)) { // 15 minutes
                notificationTime = this.event.beginTime - 15 * DateUtils.MINUTE_IN_MILLIS;
            } else if (getString(R.string.pref_event_thirty_minutes).equals(eventNotificationName)) { // 30 minutes
                notificationTime = this.event.beginTime - 30 * DateUtils.MINUTE_IN_MILLIS;
            } else if (getString(R.string.pref_one_hour).equals(eventNotificationName)) { // 60 minutes
                notificationTime = this.event.beginTime - 60 * DateUtils.MINUTE_IN_MILLIS;
            } else if (getString(R.string.one_day).equals(eventNotificationName)) { // 1 day
                notificationTime = this.event.beginTime - DateUtils.DAY_IN_MILLIS;
            } else if (getString(R.string.two_days).equals(eventNotificationName)) { // 2 days
                notificationTime = this.event.beginTime - 2 * DateUtils.DAY_IN_MILLIS;
            } else if (getString(R.string.one_week).equals(eventNotificationName)) { // 7 days
                notificationTime = this.event.beginTime - 7 * DateUtils.DAY_IN_MILLIS;
            } else {
                throw new RuntimeException();
            }
            this.event.notificationTime = notificationTime;
            this.event.title = titleEdit.getText().toString();
            this.event.location = locationEdit.getText().toString();
            this.event.note = noteEdit.getText().toString();
            this.event.url = urlEdit.getText().toString();
            this.event.repeat = RepeatType.values()[Integer.parseInt(repeatView.getTag().toString())];

            // A new event is always saved; an existing one only when the activity's canSave
            // agrees, otherwise the screen is left without saving.
            boolean save;
            if (this.event.id == 0) {
                save = true;
            } else if (getActivity() instanceof CreateOrEditEventActivity) {
                CreateOrEditEventActivity activity = (CreateOrEditEventActivity) getActivity();
                save = activity.canSave();
            } else {
                throw new RuntimeException();
            }
            if (save) {
                saveEvent();
            } else {
                getActivity().onBackPressed();
            }
        }
        // Every item, done included, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume from the current tags and preferences.
        refreshViews(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here because it needs both the inflated view and the event set in
        // onCreate.
        bindViews(view);
    }

    @Override
    public void onEventAdded(CalendarEvents.EventData event) {
        // Adopts the saved event as reported by CalendarEvents, clears the modified state, passes
        // it to the activity and closes the screen.
        this.event = event;
        notifyChanged(false);
        if (getActivity() instanceof CreateOrEditEventActivity) {
            ((CreateOrEditEventActivity) getActivity()).setEvent(this.event);
        }
        getActivity().onBackPressed();
    }

    @Override
    public void onEventChanged(CalendarEvents.EventData oldEvent, CalendarEvents.EventData newEvent) {
        // Reacts only to changes of the event being edited; changes to other events are ignored.
        if (this.event.id == newEvent.id) {
            notifyChanged(false);
            if (getActivity() instanceof CreateOrEditEventActivity) {
                ((CreateOrEditEventActivity) getActivity()).setEvent(newEvent);
            }
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onEventDeleted(CalendarEvents.EventData event) {
        if (this.event.id == event.id) {
            // The event is gone, so the reference is cleared and remove is called for the
            // EventData class name key on the activity intent's extras before closing.
            this.event = null;
            getActivity().getIntent().getExtras().remove(CalendarEvents.EventData.class.getName());
            getActivity().onBackPressed();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        notifyChanged(true);
        refreshViews(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.all_day_switch) {
            // Switches between the all-day date and the timed date row, using INVISIBLE so the
            // hidden one keeps its space.
            if (isChecked) {
                allDayDateView.setVisibility(View.VISIBLE);
                ((View) dateLabel.getParent()).setVisibility(View.INVISIBLE);
            } else {
                ((View) dateLabel.getParent()).setVisibility(View.VISIBLE);
                allDayDateView.setVisibility(View.INVISIBLE);
            }
            // The all-day date and the timed start are kept apart, so the start now in use may lie
            // after the repeat end day. That end is then dropped, as the date picker does.
            Calendar dayAfterRepeatEnd = Calendar.getInstance();
            dayAfterRepeatEnd.setTimeInMillis(Long.parseLong(repeatEndEdit.getTag().toString()));
            dayAfterRepeatEnd.add(Calendar.DATE, 1);
            // With a repeat end at midnight of the 10th the limit is midnight of the 11th, so a
            // start in use on the 11th or later sets the end to 0.
            if (Long.parseLong((isChecked ? allDayDateView : startDateView).getTag().toString()) >= dayAfterRepeatEnd.getTimeInMillis()) {
                repeatEndEdit.setTag(0);
            }

            notifyChanged(true);
            // For a new event the choice becomes the default, and the preference listener redraws;
            // an existing event redraws directly below.
            if (this.event.id == 0) {
                preferences.edit().putBoolean("KEY_EVENT_ALL_DAY", isChecked).apply();
            } else {
                Calendar begin = Calendar.getInstance();
                begin.setTimeInMillis(Long.parseLong(startDateView.getTag().toString()));
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(Long.parseLong(endDateView.getTag().toString()));
                // When CalendarEvents.isMidnightOneDayApart reports true for the timed tags, as
                // for an event loaded as all day, they are replaced by a one-hour slot at the next
                // whole hour of now on the begin day: at 14:37 that is 15:00 to 16:00, and during
                // hour 23 it is 00:00 to 01:00.
                if (CalendarEvents.isMidnightOneDayApart(begin, end)) {
                    Calendar temp = Calendar.getInstance();
                    temp.set(Calendar.MINUTE, 0);
                    temp.set(Calendar.SECOND, 0);
                    temp.set(Calendar.MILLISECOND, 0);
                    if (temp.get(Calendar.HOUR_OF_DAY) == temp.getMaximum(Calendar.HOUR_OF_DAY)) {
                        temp.set(Calendar.HOUR_OF_DAY, 0);
                    } else {
                        temp.add(Calendar.HOUR_OF_DAY, 1);
                    }
                    begin.set(Calendar.HOUR_OF_DAY, temp.get(Calendar.HOUR_OF_DAY));
                    end.setTimeInMillis(begin.getTimeInMillis());
                    end.add(Calendar.HOUR_OF_DAY, 1);
                    startDateView.setTag(begin.getTimeInMillis());
                    endDateView.setTag(end.getTimeInMillis());
                }
                refreshViews(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.location_edit: {
                onEmptyAction();
                break;
            }
            case R.id.repeat_area: {
                // Opens a list picker for the repeat choice, whose result arrives in
                // PickerCallback with type 2; color and current position come from preferences for
                // a new event and from the tags otherwise.
                Bundle arguments = new Bundle();
                arguments.putInt("KEY_COLOR", (event.id == 0 ? preferences.getInt("KEY_EVENT_COLOR", 0) : Integer.parseInt(colorView.getTag().toString())));
                arguments.putInt("KEY_POSITION", (event.id == 0 ? preferences.getInt("KEY_EVENT_REPEAT", 0) : Integer.parseInt(repeatView.getTag().toString())));
                arguments.putSerializable("KEY_CALLBACK", new PickerCallback(this, 2));
                AppCompatDialogFragment dialog = (AppCompatDialogFragment) Fragment.instantiate(getContext(), ListPickerDialogFragment.class.getName(), arguments);
                dialog.show(getChildFragmentManager(), "EventRepeatPickerDialogFragment");
                break;
            }
            case R.id.date_area: {
                if (allDaySwitch.isChecked()) {
                    showDatePicker();
                } else {
                    showTimePicker();
                }
                break;
            }
            case R.id.repeat_end_edit: {
                showRepeatEndPicker();
                break;
            }
            case R.id.notification_area: {
                // Same pattern for the reminder, using PositionPickerDialogFragment and callback
                // type 1.
                Bundle arguments = new Bundle();
                arguments.putInt("KEY_COLOR", (event.id == 0 ? preferences.getInt("KEY_EVENT_COLOR", 0) : Integer.parseInt(colorView.getTag().toString())));
                arguments.putInt("KEY_POSITION", (event.id == 0 ? preferences.getInt("KEY_EVENT_NOTIFICATION", 0) : Integer.parseInt(notificationView.getTag().toString())));
                arguments.putSerializable("KEY_CALLBACK", new PickerCallback(this, 1));
                AppCompatDialogFragment dialog = (AppCompatDialogFragment) Fragment.instantiate(getContext(), PositionPickerDialogFragment.class.getName(), arguments);
                dialog.show(getChildFragmentManager(), "EventNotificationPickerDialogFragment");
                break;
            }
            case R.id.color_icon: {
                // Color picker with callback type 0; it gets the current color but no position.
                Bundle arguments = new Bundle();
                arguments.putInt("KEY_COLOR", (event.id == 0 ? preferences.getInt("KEY_EVENT_COLOR", 0) : Integer.parseInt(colorView.getTag().toString())));
                arguments.putSerializable("KEY_CALLBACK", new PickerCallback(this, 0));
                AppCompatDialogFragment dialog = (AppCompatDialogFragment) Fragment.instantiate(getContext(), ColorPickerDialogFragment.class.getName(), arguments);
                dialog.show(getChildFragmentManager(), "EventColorPickerDialogFragment");
                break;
            }
            case R.id.clear_location_button: {
                // Clearing the text fires the shared watcher, which marks the change and redraws
                // the location icon and clear button.
                locationEdit.setText(null);
                break;
            }
            case R.id.clear_repeat_end_button: {
                // Sets no end; refreshViews(true) then empties the field, and its watcher reports
                // the change.
                repeatEndEdit.setTag(0);
                refreshViews(true);
                break;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any preference change, including those written by PickerCallback and the all-day switch
        // for a new event, triggers a full redraw.
        refreshViews(false);
    }

    /**
     * Carries a picker's choice back to the fragment; pickerType 0, 1 and 2 select color,
     * notification and repeat. It travels as a Serializable argument of the dialog.
     */
    private static final class PickerCallback implements DialogInterface.OnClickListener, Serializable {

        // Not serialized with the picker's arguments; onAttachFragment sets it again when the
        // picker is restored.
        private transient CreateOrEditEventFragment fragment;
        private int pickerType;

        public PickerCallback(CreateOrEditEventFragment fragment, int pickerType) {
            this.fragment = fragment;
            this.pickerType = pickerType;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int position) {
            // Relies on fragment being set, either by the constructor or by onAttachFragment after
            // a restore.
            SharedPreferences sharedPreferences = fragment.preferences;
            switch (pickerType) {
                case 0: { // Color
                    // position indexes R.array.event_colors_values; the tag and preference store
                    // the resulting color, not the position.
                    int eventColor = fragment.getResources().getIntArray(R.array.event_colors_values)[position];
                    fragment.colorView.setTag(eventColor);
                    // An existing event redraws at once; a new one writes the preference instead,
                    // and onSharedPreferenceChanged redraws. Notification and repeat below follow
                    // the same rule.
                    if (fragment.event.id != 0) {
                        fragment.refreshViews(false);
                    } else {
                        sharedPreferences.edit().putInt("KEY_EVENT_COLOR", eventColor).apply();
                    }
                    fragment.notifyChanged(true);
                    break;
                }
                case 1: { // Notification
                    fragment.notificationView.setTag(position);
                    if (fragment.event.id != 0) {
                        fragment.refreshViews(false);
                    } else {
                        sharedPreferences.edit().putInt("KEY_EVENT_NOTIFICATION", position).apply();
                    }
                    fragment.notifyChanged(true);
                    break;
                }
                case 2: { // Repeat
                    fragment.repeatView.setTag(position);
                    // Choosing 'does not repeat' also drops any repeat end, so the done action
                    // does not save a leftover end.
                    if (RepeatType.values()[position] == RepeatType.DOES_NOT_REPEAT) {
                        fragment.repeatEndEdit.setTag(0);
                    }
                    if (fragment.event.id != 0) {
                        fragment.refreshViews(false);
                    } else {
                        sharedPreferences.edit().putInt("KEY_EVENT_REPEAT", position).apply();
                    }
                    fragment.notifyChanged(true);
                    break;
                }
            }
            // The dialog is dismissed after each choice, whatever the picker type.
            dialogInterface.dismiss();
        }
    }
}
