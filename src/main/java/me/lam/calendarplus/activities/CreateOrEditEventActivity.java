/*
 * Hosts the event editor fragment and keeps the edited event in its own intent extra, where
 * getEvent and setEvent read and write it. The fragment reports unsaved changes through
 * setModified, and canSave returns that flag.
 */
package me.lam.calendarplus.activities;

import android.os.Bundle;

import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.R;
import me.lam.calendarplus.fragments.CreateOrEditEventFragment;

/**
 * Hosts the event editor. The event travels in the intent extra keyed by the EventData class name.
 */
public final class CreateOrEditEventActivity extends BaseActivity {

    /**
     * Starts false, so a new instance, such as one made by recreate, reports nothing to save until
     * setModified is called.
     */
    private boolean modified;

    public CalendarEvents.EventData getEvent() {
        return (CalendarEvents.EventData) getIntent().getSerializableExtra(CalendarEvents.EventData.class.getName());
    }

    public void setEvent(final CalendarEvents.EventData event) {
        getIntent().putExtra(CalendarEvents.EventData.class.getName(), event);
    }

    /**
     * Records whether the form holds unsaved changes.
     */
    public void setModified(final boolean modified, final int color) {
        this.modified = modified;
    }

    public boolean canSave() {
        return modified;
    }

    @Override
    void onLanguageChanged() {
        recreate();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setupToolbar(true);
        // On a restore, the fragment manager brings the editor back by itself; adding it again
        // would put a second editor in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new CreateOrEditEventFragment()).commit();
        }
    }
}
