package me.lam.calendarplus.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.lam.calendarplus.CalendarEvents.EventData;
import me.lam.calendarplus.R;
import me.lam.calendarplus.fragments.EventFragment;

/**
 * Shows one event, given in the intent extra keyed by the EventData class name. singleTop: an
 * event opened while this screen is on top is relayed to its fragment by a local broadcast.
 */
public final class EventActivity extends BaseActivity {

    private EventData event;

    public EventData getEvent() {
        return event;
    }

    public void setEvent(EventData event) {
        this.event = event;
    }

    @Override
    void onLanguageChanged() {
        recreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("me.lam.calendarplus.ACTION_NEW_ON_NEW_INTENT")
                .putExtra(EventData.class.getName(), intent.getSerializableExtra(EventData.class.getName())));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        event = (EventData) getIntent().getSerializableExtra(EventData.class.getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        setupToolbar(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new EventFragment()).commit();
        }
    }
}
