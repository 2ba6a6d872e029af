/*
 * Shows the details of one calendar event taken from the hosting EventActivity, with edit and
 * delete in the options menu. Views are looked up once in onViewCreated. updateViews fills them
 * from the event field each time it runs: after the activity is created, on every resume, when
 * CalendarEvents reports a change to this event, and when a local broadcast delivers a replacement
 * event. The event and hasEvent fields are shared by these paths. A change that moves the event
 * off its original day clears hasEvent, so the next resume leaves the screen. A deletion records
 * the id and goes back at once.
 */
package me.lam.calendarplus.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.list.BaseCalendarFragment;
import provider.RepeatType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.CalendarEvents.EventData;
import me.lam.calendarplus.R;
import me.lam.calendarplus.activities.CreateOrEditEventActivity;
import me.lam.calendarplus.activities.EventActivity;

public final class EventFragment extends BaseCalendarFragment implements View.OnClickListener, CalendarEvents.EventListener {

    /**
     * Ids of events deleted while shown here; being static, it outlives each fragment, and this
     * class only appends to it.
     */
    public static final List deletedEventIds = new ArrayList();

    /**
     * Set true whenever a valid event is loaded, and cleared by onEventChanged when the event no
     * longer matches its original day; onResume goes back while it is false.
     */
    private boolean hasEvent;
    /**
     * Comes from the host activity, is replaced by change callbacks and by the broadcast, and is
     * set to null after deletion.
     */
    private EventData event;

    private ImageView colorIcon;
    private TextView titleText;
    private TextView dateText;
    private TextView startText;
    private TextView endText;
    private TextView allDayText;
    private ImageView reminderIcon;
    private TextView reminderText;
    private ImageView repeatIcon;
    private TextView repeatText;
    private View repeatEndRow;
    private ImageView repeatEndIcon;
    private TextView repeatEndText;
    private View locationRow;
    private ImageView locationIcon;
    private TextView locationText;
    private ImageView urlIcon;
    private TextView urlText;
    private ImageView notesIcon;
    private TextView notesText;

    /**
     * Must run before updateViews, which writes to every field set here; onViewCreated calls it
     * ahead of onActivityCreated in the fragment lifecycle.
     */
    private void bindViews(final View view) {
        locationRow = view.findViewById(R.id.location_row);
        // Only the location row takes clicks; updateViews decides whether it is clickable.
        locationRow.setOnClickListener(this);
        colorIcon = view.findViewById(R.id.color_icon);
        dateText = view.findViewById(R.id.date_text);
        startText = view.findViewById(R.id.from_text);
        titleText = view.findViewById(R.id.title_text);
        endText = view.findViewById(R.id.to_text);
        allDayText = view.findViewById(R.id.all_day_text);
        reminderIcon = view.findViewById(R.id.reminder_icon);
        reminderText = view.findViewById(R.id.reminder_text);
        repeatIcon = view.findViewById(R.id.repetition_icon);
        repeatText = view.findViewById(R.id.repetition_text);
        repeatEndRow = view.findViewById(R.id.repetition_end_row);
        repeatEndIcon = view.findViewById(R.id.repetition_end_icon);
        repeatEndText = view.findViewById(R.id.repetition_end_text);
        locationIcon = view.findViewById(R.id.location_icon);
        locationText = view.findViewById(R.id.location_text);
        urlIcon = view.findViewById(R.id.url_icon);
        urlText = view.findViewById(R.id.url_text);
        notesIcon = view.findViewById(R.id.notes_icon);
        notesText = view.findViewById(R.id.notes_text);
    }

    private void updateViews() {
        // Change and broadcast callbacks can arrive while detached; without an activity there is
        // nothing to update.
        if (getActivity() == null) {
            return;
        }

        // Title
        getActivity().setTitle(TextUtils.isEmpty(event.title) ? getString(R.string.label_untitled) : event.title);

        // Colors
        int color = event.color;
        // Rows without a value are tinted with this muted color, and rows with a value use the
        // event color.
        int muted = ContextCompat.getColor(getContext(), R.color.calendar_text_muted);
        // color_view and the window belong to the activity, so they are null-checked; the
        // fragment's own views are not.
        View colorView = getActivity().findViewById(R.id.color_view);
        if (colorView != null) {
            colorView.setBackgroundColor(color);
        }
        Window window = getActivity().getWindow();
        if (window != null) {
            window.setStatusBarColor(toStatusBarColor(color));
        }

        // Begin/end
        Calendar fromTime = Calendar.getInstance();
        fromTime.setTimeInMillis(event.beginTime);
        Calendar fromDate = Calendar.getInstance();
        fromDate.setTimeInMillis(event.beginTime);

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(event.endTime);

        // Day-of-year is compared together with the year below, so an event running from
        // 1 January one year to 1 January the next shows both dates.
        int fromDay = fromDate.get(Calendar.DAY_OF_YEAR);
        int endDay = endTime.get(Calendar.DAY_OF_YEAR);

        Drawable colorBackground = ContextCompat.getDrawable(getContext(), R.drawable.ic_color_background);
        colorIcon.setImageDrawable(tintDrawable(colorBackground, color));

        titleText.setTextColor(color);
        // Start and end show only times; dates go to dateText or allDayText.
        startText.setText(DateUtils.formatDateTime(getContext(), fromDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
        endText.setText(DateUtils.formatDateTime(getContext(), endTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
        // allDayText holds the full start date and replaces the date row for all-day events.
        allDayText.setText(DateUtils.formatDateTime(getContext(), fromTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        if (fromDay == endDay && fromDate.get(Calendar.YEAR) == endTime.get(Calendar.YEAR)) {
            dateText.setText(DateUtils.formatDateTime(getContext(), fromDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        } else {
            // Multi-day events show both dates joined by a > in the event color with the alpha
            // masked off; for example, color 0xFF3366CC becomes #3366cc.
            String html = DateFormat.getDateInstance().format(fromDate.getTime()) + " <font color='#" + Integer.toHexString(0x00FFFFFF & color) + "'>&gt;</font> " + DateFormat.getDateInstance().format(endTime.getTime());
            dateText.setText(Html.fromHtml(html));
        }
        // Hides the whole parent row of dateText, not just the text.
        if (CalendarEvents.isAllDayEvent(event)) {
            ((View) dateText.getParent()).setVisibility(View.GONE);
            allDayText.setVisibility(View.VISIBLE);
        } else {
            ((View) dateText.getParent()).setVisibility(View.VISIBLE);
            allDayText.setVisibility(View.GONE);
        }

        // Reminder
        long reminderInterval = event.beginTime - event.notificationTime;
        // notificationTime 0 means no reminder, so it is checked before the interval. Otherwise, a
        // begin time of 10:00 and a notification at 9:45 give 900000 ms, which selects the
        // 15-minute label. Any interval other than the listed ones throws RuntimeException.
        if (event.notificationTime == 0) {
            reminderText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_muted));
            reminderText.setText(R.string.label_none);
        } else if (reminderInterval == 0) {
            reminderText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
            reminderText.setText(R.string.label_on_start_time);
        } else if (reminderInterval == DateUtils.MINUTE_IN_MILLIS * 5) {
            reminderText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
            reminderText.setText(R.string.label_5_minutes_before);
        } else if (reminderInterval == DateUtils.MINUTE_IN_MILLIS * 15) {
            reminderText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
            reminderText.setText(R.string.label_15_minutes_before);
        } else if (reminderInterval == DateUtils.MINUTE_IN_MILLIS * 30) {
            reminderText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
            reminderText.setText(R.string.label_30_minutes_before);
        } else if (reminderInterval == DateUtils.HOUR_IN_MILLIS) {
            reminderText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
            reminderText.setText(R.string.label_1_hour_before);
        } else if (reminderInterval == DateUtils.DAY_IN_MILLIS) {
            reminderText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
            reminderText.setText(R.string.label_1_day_before);
        } else if (reminderInterval == DateUtils.DAY_IN_MILLIS * 2) {
            reminderText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
            reminderText.setText(R.string.label_2_days_before);
        } else if (reminderInterval == DateUtils.WEEK_IN_MILLIS) {
            reminderText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
            reminderText.setText(R.string.label_1_week_before);
        } else {
            throw new RuntimeException();
        }

        Drawable reminderDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_reminder);
        // The icon is muted when the shown text equals the none label, found by comparing the
        // displayed text with the resource string.
        reminderIcon.setImageDrawable(tintDrawable(reminderDrawable, getContext().getString(R.string.label_none).equals(reminderText.getText().toString()) ? muted : color));

        // Repetition
        switch (event.repeat) {
            // Each listed repeat type picks its label and color; any other non-null value reaches
            // default and throws.
            case DOES_NOT_REPEAT:
                repeatText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_muted));
                repeatText.setText(R.string.label_does_not_repeat);
                break;
            case EVERY_DAY:
                repeatText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
                repeatText.setText(R.string.label_every_day);
                break;
            case EVERY_WEEK:
                repeatText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
                repeatText.setText(R.string.label_every_week);
                break;
            case EVERY_MONTH:
                repeatText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
                repeatText.setText(R.string.label_every_month);
                break;
            case EVERY_YEAR:
                repeatText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
                repeatText.setText(R.string.label_every_year);
                break;
            default:
                throw new RuntimeException();
        }

        Drawable repeatDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_repetition);
        // As with the reminder, the muted tint is chosen by comparing the shown text with the
        // does-not-repeat label.
        repeatIcon.setImageDrawable(tintDrawable(repeatDrawable, getContext().getString(R.string.label_does_not_repeat).equals(repeatText.getText().toString()) ? muted : color));

        // Repetition end
        if (event.repeat == RepeatType.DOES_NOT_REPEAT) {
            // For one-off events the repeat-end row is hidden entirely.
            repeatEndRow.setVisibility(View.GONE);
        } else {
            repeatEndRow.setVisibility(View.VISIBLE);

            long endRepeat = event.endRepeatTime;
            Calendar endRepeatCal = Calendar.getInstance();
            endRepeatCal.setTimeInMillis(endRepeat);
            // Moves the end to the last millisecond of its day, 23:59:59.999 from the field
            // maxima, so an event starting on the end day still counts as within range.
            endRepeatCal.set(Calendar.HOUR_OF_DAY, endRepeatCal.getMaximum(Calendar.HOUR_OF_DAY));
            endRepeatCal.set(Calendar.MINUTE, endRepeatCal.getMaximum(Calendar.MINUTE));
            endRepeatCal.set(Calendar.SECOND, endRepeatCal.getMaximum(Calendar.SECOND));
            endRepeatCal.set(Calendar.MILLISECOND, endRepeatCal.getMaximum(Calendar.MILLISECOND));

            // endRepeatTime 0 means the repetition never ends.
            if (endRepeat == 0) {
                Drawable endRepeatDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_no_end);
                repeatEndIcon.setImageDrawable(tintDrawable(endRepeatDrawable, muted));
                repeatEndText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_muted));
                repeatEndText.setText(R.string.label_no_end);
            } else {
                // A begin time after the end of the repeat-end day throws RuntimeException.
                if (event.beginTime > endRepeatCal.getTimeInMillis()) {
                    throw new RuntimeException();
                }

                Drawable endRepeatDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_no_end);
                repeatEndIcon.setImageDrawable(tintDrawable(endRepeatDrawable, color));
                repeatEndText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));
                // The text shows the stored endRepeat, not the adjusted end of day.
                repeatEndText.setText(DateUtils.formatDateTime(getContext(), endRepeat, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            }
        }

        // Location
        if (TextUtils.isEmpty(event.location)) {
            // With no location the row does nothing and shows a dash.
            locationRow.setClickable(false);
            locationText.setText("-");
            locationText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_muted));

            Drawable locationDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_location);
            locationIcon.setImageDrawable(tintDrawable(locationDrawable, muted));
        } else {
            locationRow.setClickable(true);
            locationText.setText(event.location);
            locationText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));

            Drawable locationDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_location);
            locationIcon.setImageDrawable(tintDrawable(locationDrawable, color));

            // Check intent
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(locationText.getText().toString()));
            // The row stays clickable only if this geo query, limited by setPackage to one maps
            // app, resolves to an installed activity; onClick rebuilds the same intent.
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                locationRow.setClickable(false);
            }
        }

        // URL
        if (TextUtils.isEmpty(event.url)) {
            // An empty URL shows a dash; otherwise the link color follows the event color.
            urlText.setText("-");
            urlText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_muted));

            Drawable urlDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_link);
            urlIcon.setImageDrawable(tintDrawable(urlDrawable, muted));
        } else {
            urlText.setText(event.url);
            urlText.setLinkTextColor(color);
            urlText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));

            Drawable urlDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_link);
            urlIcon.setImageDrawable(tintDrawable(urlDrawable, color));
        }

        // Notes
        if (TextUtils.isEmpty(event.note)) {
            // Notes follow the same empty-or-filled pattern as location and URL.
            notesText.setText("-");
            notesText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_muted));

            Drawable noteDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_note);
            notesIcon.setImageDrawable(tintDrawable(noteDrawable, muted));
        } else {
            notesText.setText(event.note);
            notesText.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_text_dark));

            Drawable noteDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_note);
            notesIcon.setImageDrawable(tintDrawable(noteDrawable, color));
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called; updateViews can run here because the views
        // are bound and the activity is attached by now.
        setHasOptionsMenu(true);
        updateViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check source and data
        if (!(getActivity() instanceof EventActivity)) {
            // Only EventActivity supplies the event, so any other host is rejected with
            // RuntimeException.
            throw new RuntimeException();
        }

        event = ((EventActivity) getActivity()).getEvent();
        // An event is required, and id 0 counts as invalid.
        if (event == null || event.id == 0) {
            throw new RuntimeException();
        }

        hasEvent = true;
        // onEventChanged and onEventDeleted compare ids against event, so it must be set before
        // this registration.
        CalendarEvents.addListener(this);
        // Registered here and unregistered in onDestroy, so the two must stay paired.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(changeReceiver, new IntentFilter("me.lam.calendarplus.ACTION_NEW_ON_NEW_INTENT"));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Adds the edit and delete items from R.menu.fragment_event.
        inflater.inflate(R.menu.fragment_event, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Views are bound later, in onViewCreated.
        return inflater.inflate(R.layout.fragment_event, container, false);
    }

    @Override
    public void onDestroy() {
        // Both registrations from onCreate are removed before the superclass destroys the
        // fragment.
        CalendarEvents.removeListener(this);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.menu_edit_event) {
            Bundle bundle = new Bundle();
            // The whole event goes in as a Serializable under the EventData class name, the same
            // key the broadcast and onEventDeleted use.
            bundle.putSerializable(CalendarEvents.EventData.class.getName(), event);
            Intent intent = new Intent(getContext(), CreateOrEditEventActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (id == R.id.menu_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.msg_delete_event_confirm);
            builder.setCancelable(false);
            // Choosing no does nothing, and setCancelable(false) keeps back presses and outside
            // taps from dismissing the dialog.
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // This handler does not close the screen; onEventDeleted does that when it
                    // receives this event's id.
                    CalendarEvents.deleteEvent(getContext(), event.id);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            // Buttons exist only after show(), so they are tinted here and not on the builder.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(event.color);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(event.color);
        }

        // The item still goes to super after handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update views
        updateViews();

        // Close if necessary
        if (!hasEvent) {
            // Leaves when an earlier change moved the event off its original day.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the views before onActivityCreated calls updateViews.
        bindViews(view);
    }

    @Override
    public void onClick(final View view) {
        // Rebuilds the intent from the displayed location and checks again that it resolves before
        // starting it.
        if (view.getId() == R.id.location_row) {
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(locationText.getText().toString()));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        }
    }

    /**
     * New events do not change the one shown.
     */
    @Override
    public void onEventAdded(EventData event) {
        // No impl
    }

    @Override
    public void onEventChanged(EventData oldEvent, EventData newEvent) {
        // Changes to other events are ignored.
        if (this.event.id == newEvent.id) {
            this.event = newEvent;
            // The event may now fall on another day, and that is checked in onResume when the screen
            // resumes.
            this.hasEvent = CalendarEvents.matchesOriginalDay(newEvent);

            // Update activity
            if (getActivity() instanceof EventActivity) {
                ((EventActivity) getActivity()).setEvent(newEvent);
            }

            // Refreshes at once even when hasEvent is now false; the screen closes on the next
            // resume.
            updateViews();
        }
    }

    @Override
    public void onEventDeleted(EventData event) {
        if (this.event.id == event.id) {
            // The id is recorded before event is cleared.
            deletedEventIds.add(this.event.id);
            this.event = null;
            // Removes the event extra from the host's intent, so that intent no longer carries the
            // deleted event.
            getActivity().getIntent().removeExtra(CalendarEvents.EventData.class.getName());
            getActivity().onBackPressed();
        }
    }

    /**
     * Handles the new-intent broadcast, which carries a full replacement event under the EventData
     * class-name key and can switch this fragment to another event.
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("me.lam.calendarplus.ACTION_NEW_ON_NEW_INTENT")) {
                // Check source and data
                if (!(getActivity() instanceof EventActivity)) {
                    // Same host check as onCreate, repeated for each broadcast received.
                    throw new RuntimeException();
                }

                // Get new data
                event = (EventData) intent.getSerializableExtra(CalendarEvents.EventData.class.getName());
                // event is already overwritten when this check runs, so an invalid extra throws
                // after replacing it.
                if (event == null || event.id == 0) {
                    throw new RuntimeException();
                }

                // A newly delivered event resets hasEvent, cancelling a close that an earlier
                // change set up for the next resume.
                hasEvent = true;

                // Update activity
                if (getActivity() instanceof EventActivity) {
                    ((EventActivity) getActivity()).setEvent(event);
                }

                // Redraws every row from the replacement event.
                updateViews();
            }
        }
    };

}
