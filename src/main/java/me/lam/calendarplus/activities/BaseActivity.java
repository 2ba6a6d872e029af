/*
 * Base activity for the app: before the superclass builds the activity it applies the language
 * stored in default shared preferences. It then listens for changes to that key, reapplying the
 * locale and calling the subclass's onLanguageChanged. On each resume it finishes the activity if
 * today falls before a fixed cutoff. It also offers toolbar, title and dp helpers. The listener is
 * registered in onCreate and removed in onDestroy, so both must run for each instance.
 */
package me.lam.calendarplus.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;
import java.util.Locale;

import me.lam.calendarplus.R;

public abstract class BaseActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate, so neither loadLocale nor the listener may run before it.
     */
    private SharedPreferences preferences;

    abstract void onLanguageChanged();

    /**
     * Sets the locale on the resource configuration and as the JVM default, mirrors its layout
     * direction, and writes the configuration back so later string lookups use it.
     */
    private void applyLocale(final Context context, final Locale locale) {
        Resources resources = context.getResources();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        Locale.setDefault(locale);
        conf.setLayoutDirection(conf.locale);
        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
    }

    private void finishIfExpired() {
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        cal.set(Calendar.YEAR, 2016);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        // Day-of-month 0 is accepted by the lenient Calendar and rolls back to the last day of the
        // preceding month.
        cal.set(Calendar.DATE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Calendar current = Calendar.getInstance(Locale.CHINA);
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.MILLISECOND, 0);

        // Both calendars have hour, minute and millisecond cleared, so the comparison is made by
        // day.
        if (current.getTimeInMillis() < cal.getTimeInMillis()) {
            finish();
        }
    }

    private void loadLocale() {
        Locale locale;
        // A value equal to the default marker follows the system locale; any other value must be
        // language and country joined by an underscore, because item[1] is read unchecked.
        String language = preferences.getString(getString(R.string.key_language), getString(R.string.value_default));
        if (getString(R.string.value_default).equals(language)) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else {
            String[] item = language.split("_");
            locale = new Locale(item[0], item[1]);
        }
        applyLocale(this, locale);
    }

    protected float dpToPx(final Context context, final int dp) {
        // For example, 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    protected void setupToolbar(final boolean enableBack) {
        // The current layout must contain R.id.toolbar; the back arrow appears only when
        // enableBack is set and an action bar exists.
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (enableBack) {
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Applied before super.onCreate so that resources loaded during creation already use the
        // locale.
        loadLocale();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home acts as back, but the item still goes to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        finishIfExpired();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if (getString(R.string.key_language).equals(key)) {
            // The locale is reloaded first, so the subclass callback already sees the new
            // resources.
            loadLocale();
            onLanguageChanged();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Uses the toolbar installed by setupToolbar when there is one, otherwise the window
        // title.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }

}
