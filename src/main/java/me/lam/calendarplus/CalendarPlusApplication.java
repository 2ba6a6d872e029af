/*
 * Sets up process-wide state at app start: default preferences, an initial event sync, a listener
 * that keeps alarms in step with event changes, the ads SDK, and an event bus the pages use to
 * follow the selected day. onCreate stores the instance first; before that, getInstance returns
 * null and getEventBus throws. An added event triggers a full sync, while a changed or deleted
 * event passes its old or deleted data to refreshAlarm.
 */
package me.lam.calendarplus;

import H1.AdConfig;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Calendar;

import app.events.list.CalendarMonthlyFragment;
import app.events.list.DayEventsFragment;
import app.events.list.UpcomingEventsFragment;
import de.greenrobot.event.EventBus;

public final class CalendarPlusApplication extends Application implements CalendarEvents.EventListener {
    /**
     * Built once with both flags off and handed out by getAdConfig.
     */
    private static final AdConfig adConfig = AdConfig.builder().setPrimaryEnabled(false).setSecondaryEnabled(false).build();

    private static CalendarPlusApplication instance;

    // The pages' EventListener methods onEventAdded and onEventDeleted also start with "onEvent";
    // the bus would take them for misspelt subscribers and refuse to register those pages.
    private final EventBus eventBus = EventBus.builder()
            .skipMethodVerificationFor(CalendarMonthlyFragment.class)
            .skipMethodVerificationFor(DayEventsFragment.class)
            .skipMethodVerificationFor(UpcomingEventsFragment.class).build();

    static {
        // Loaded when the class is initialized; getInterstitialAdUnitId is implemented in this
        // library, and a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("native");
    }

    public static AdConfig getAdConfig() {
        return adConfig;
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
        // Ads SDK initialization finished.
    }

    public static native String getInterstitialAdUnitId(Context context);

    public static CalendarPlusApplication getInstance() {
        return instance;
    }

    /**
     * Subscribers are found by their onEvent(Calendar) methods and called on the posting thread.
     */
    public static EventBus getEventBus() {
        return instance.eventBus;
    }

    /**
     * The month, week and summary pages follow the posted day.
     */
    public void setSelectedDate(Calendar day) {
        eventBus.post(day);
    }

    @Override
    public void onEventChanged(CalendarEvents.EventData oldData, CalendarEvents.EventData newData) {
        CalendarEvents.refreshAlarm(getApplicationContext(), oldData);
    }

    @Override
    public void onEventDeleted(CalendarEvents.EventData eventData) {
        CalendarEvents.refreshAlarm(getApplicationContext(), eventData);
    }

    @Override
    public void onEventAdded(CalendarEvents.EventData eventData) {
        CalendarEvents.syncEvents(getApplicationContext(), null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // With false, defaults from the settings XML are applied only if they were not applied
        // before, leaving the user's changes intact.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        CalendarEvents.syncEvents(this, null);
        CalendarEvents.addListener(this);
        // Any Throwable from the ads SDK is printed and ignored, so startup continues.
        try {
            MobileAds.initialize(this, CalendarPlusApplication::onAdsInitialized);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        CalendarEvents.removeListener(this);
        super.onTerminate();
    }
}
