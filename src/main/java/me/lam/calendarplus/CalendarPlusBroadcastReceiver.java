/*
 * Receives the app's alarm broadcast and the boot-completed broadcast and hands each to
 * CalendarPlusIntentService under a wake lock. The action goes along as an extra keyed by the
 * String class name; other actions are ignored.
 */
package me.lam.calendarplus;

import androidx.legacy.content.WakefulBroadcastReceiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CalendarPlusBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("me.lam.calendarplus.ALARM".equals(action)) {
            final Intent serviceIntent = new Intent(context.getApplicationContext(), CalendarPlusIntentService.class);
            serviceIntent.putExtra(String.class.getName(), action);
            // Alarm intents must carry a data Uri; its text is passed on under the Uri class name
            // key.
            serviceIntent.putExtra(Uri.class.getName(), intent.getData().toString());
            startWakefulService(context.getApplicationContext(), serviceIntent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            final Intent serviceIntent = new Intent(context.getApplicationContext(), CalendarPlusIntentService.class);
            serviceIntent.putExtra(String.class.getName(), action);
            startWakefulService(context.getApplicationContext(), serviceIntent);
        }
    }
}
