/*
 * Hosts the settings preference screen and carries out backups and restores of calendar events.
 * Tapping the export or import preference opens a system document picker. The result comes back to
 * onActivityResult, which from API level Q uses the returned content URI and below it a path from
 * the RESULT_PATH extra. Both routes show a Snackbar naming the file and pass the location as a
 * string to CalendarEvents. A language change closes the screen.
 */
package me.lam.calendarplus.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.R;

public final class SettingsActivity extends BaseActivity {

    /**
     * Shows xml/settings. Export and import start their pickers from the activity, which handles
     * requests 11 and 12 in onActivityResult.
     */
    public static final class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Export and import entries in this resource are matched by key in
            // onPreferenceTreeClick.
            addPreferencesFromResource(R.xml.settings);
        }

        @Override
        public boolean onPreferenceTreeClick(final PreferenceScreen screen, final Preference preference) {
            if (getString(R.string.pref_key_export_storage).equals(preference.getKey())) {
                // Export asks for a directory tree; startActivityForResult is called on the
                // activity, so the result reaches the activity rather than the fragment.
                getActivity().startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 11);
            } else if (getString(R.string.pref_key_import_storage).equals(preference.getKey())) {
                // Import accepts any openable file of any MIME type.
                getActivity().startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 12);
            }
            // Every click, matched or not, still goes to super, so other preferences keep their
            // default handling.
            return super.onPreferenceTreeClick(screen, preference);
        }
    }

    /**
     * Exports events to given path.
     */
    private void exportToDirectory(final String path) {
        // Get backup file path
        File directory = new File(path);
        String formattedTime = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.ENGLISH).format(new Date());
        // The name is the directory path, a separator, the current time in 24-hour form
        // (year-month-day_hour.minute.second), and the .calendarplus extension.
        String fileName = path + File.separator + formattedTime + ".calendarplus";

        // Export data
        if (directory.exists() && directory.isDirectory() && directory.canWrite()) {
            // android.R.id.content is the root content view used to anchor the Snackbar; if it is
            // missing the message is skipped but the export still runs.
            View view = findViewById(android.R.id.content);
            if (view != null) {
                Snackbar.make(view, getString(R.string.msg_backup_done, fileName), Snackbar.LENGTH_SHORT).show();
            }
            CalendarEvents.exportEvents(getApplicationContext(), fileName);
        } else {
            // Reached when the path does not exist, is not a directory or is not writable; nothing
            // is exported.
            View view = findViewById(android.R.id.content);
            if (view != null) {
                Snackbar.make(view, getString(R.string.msg_backup_failed, fileName), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private void exportToUri(final Uri uri) {
        try {
            // This pattern uses 24-hour "HH" like exportToDirectory, but a space where that one
            // has an underscore.
            String formattedTime = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.ENGLISH).format(new Date());
            // fromTreeUri wraps the picked tree and createFile adds a new binary document to it;
            // any failure, including a null from either call, lands in the catch below.
            Uri documentUri = DocumentFile.fromTreeUri(this, uri).createFile("application/octet-stream", formattedTime + ".calendarplus").getUri();

            View view = findViewById(android.R.id.content);
            if (view != null) {
                Snackbar.make(view, getString(R.string.msg_backup_done, fileNameOf(documentUri)), Snackbar.LENGTH_SHORT).show();
            }
            // CalendarEvents receives the new document's URI as a string, not a file path.
            CalendarEvents.exportEvents(getApplicationContext(), documentUri.toString());
        } catch (Throwable ignore) {
            ignore.printStackTrace();
            // The failure message names the last segment of the picked tree's path, since the new
            // document may not exist.
            View view = findViewById(android.R.id.content);
            if (view != null) {
                Snackbar.make(view, getString(R.string.msg_backup_failed, fileNameOf(uri)), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Imports events from given path.
     */
    private void importFromPath(final String path) {
        // Without mounted external storage the import is skipped and no message is shown.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        // Import data
        View view = findViewById(android.R.id.content);
        if (view != null) {
            Snackbar.make(view, getString(R.string.msg_restore_done, path), Snackbar.LENGTH_SHORT).show();
        }
        CalendarEvents.importEvents(getApplicationContext(), path);
    }

    private void importFromUri(final Uri uri) {
        // Import data
        View view = findViewById(android.R.id.content);
        if (view != null) {
            Snackbar.make(view, getString(R.string.msg_restore_done, fileNameOf(uri)), Snackbar.LENGTH_SHORT).show();
        }
        // The picked document's URI goes to importEvents as a string.
        CalendarEvents.importEvents(getApplicationContext(), uri.toString());
    }

    /**
     * Returns the text after the last separator in the URI path; for example, /a/b/x.calendarplus
     * gives x.calendarplus. A path with no separator is returned whole because lastIndexOf gives
     * -1. A null path or any exception gives unknown.
     */
    private static String fileNameOf(final Uri uri) {
        try {
            String path = uri.getPath();
            if (path != null) {
                return path.substring(path.lastIndexOf(File.separator) + 1);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        return "unknown";
    }

    @Override
    public void onLanguageChanged() {
        // Finishing drops this screen instead of reloading its strings in the new language.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and unknown request codes do nothing; RESULT_PATH is read for every
        // result but used only below API level Q.
        if (Activity.RESULT_OK == resultCode) {
            String path = data.getStringExtra("RESULT_PATH");
            switch (requestCode) {
                case 11:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Q onward the URI in getData() is used.
                        exportToUri(data.getData());
                    } else {
                        exportToDirectory(path);
                    }
                    break;
                case 12:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        importFromUri(data.getData());
                    } else {
                        importFromPath(path);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // super.onCreate runs first so BaseActivity applies the locale before the layout is
        // inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // Must come after setContentView, because setupToolbar looks up the toolbar in this
        // layout.
        setupToolbar(true);
        // replace rather than add, so a fragment restored after recreation is swapped out instead
        // of stacked under a second copy.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();
    }

}
