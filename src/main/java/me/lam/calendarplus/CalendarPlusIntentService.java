/*
 * On the service's worker thread, reads the action extra set by the broadcast receiver and either
 * shows the alarm notification for the intent or resyncs events after boot; any other action does
 * nothing.
 */
package me.lam.calendarplus;

import android.app.IntentService;
import android.content.Intent;

public class CalendarPlusIntentService extends IntentService {
    public CalendarPlusIntentService() {
        super(CalendarPlusIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getStringExtra(String.class.getName());
        if ("me.lam.calendarplus.ALARM".equals(action)) {
            CalendarEvents.showAlarmNotification(getApplicationContext(), intent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            CalendarEvents.syncEvents(getApplicationContext(), intent);
        }
    }
}
