/*
 * Tests the settings screen as a user reaches it. setUp registers FolderDocumentsProvider under
 * its authority, mounts external storage, starts MainActivity, clicks its settings menu item and
 * builds SettingsActivity from the intent that click started. Helpers click preference rows by
 * key, answer the document pickers that export and import open, and save events. Other helpers
 * read back notification texts, the texts a visible main page draws and the subtitles of the day
 * dialog. MainActivity stays alive through `main`, so after a settings change the tests look at
 * its pages for the effect, and each acting helper calls Tasks.idle() before returning.
 */
package me.lam.calendarplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import host.FolderDocumentsProvider;
import lunar.LunarCalendar;
import lunar.SubtitleFormatter;
import me.lam.calendarplus.CalendarEvents;
import me.lam.calendarplus.R;
import me.lam.calendarplus.Tasks;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterward, so export folders never
     * hold files from another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Read once per test instance, since JUnit builds a new instance for each test method; every
     * event save() makes begins at this same instant.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Kept as a controller, not just the activity, so tests can still reach MainActivity while
     * SettingsActivity is in front.
     */
    private ActivityController<MainActivity> main;

    private SettingsActivity settings;

    @Before
    public void setUp() {
        Tasks.idle();
        // The provider is exported, grants Uri permissions and needs MANAGE_DOCUMENTS for read and
        // write; create(info) registers it under AUTHORITY, so the document Uris built by export()
        // and document() resolve to files in the temporary folder.
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        // Storage is marked mounted before MainActivity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Tasks.idle();
        // The menu click only records the started intent; getNextStartedActivity hands it to
        // buildActivity, so SettingsActivity starts with whatever that intent carries.
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    /**
     * Finds rows by preference key rather than by position; every adapter item is cast to
     * Preference, each row whose key equals the string resource is clicked, and a key not on the
     * screen clicks nothing.
     */
    private void click(int key) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (settings.getString(key).equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        Tasks.idle();
    }

    /** Clicks export or import and lets the picker answer with the document. */
    private void pick(int key, String action, int request, Uri document) {
        click(key);
        // If the click started no activity for result this is null and the next line throws, so a
        // wrong key fails here.
        IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        assertEquals(request, picker.requestCode);
        // Answers with RESULT_OK and an Intent whose data is the chosen document, the shape a
        // document picker returns, delivered for the request code just checked.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        Tasks.idle();
    }

    /** Exports into the folder and returns the Uri of the document the export wrote. */
    private Uri export(File into) {
        // The folder path serves as the tree's document id, just as document() uses a file path as
        // the id.
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, into.getPath());
        // Export must ask for a folder tree under request code 11.
        pick(R.string.pref_key_export_storage, Intent.ACTION_OPEN_DOCUMENT_TREE, 11, tree);
        // Takes whatever file the folder lists first, so the folder must be new and empty before
        // the export; if nothing was written, index 0 throws ArrayIndexOutOfBoundsException.
        return DocumentsContract.buildDocumentUriUsingTree(tree, into.listFiles()[0].getPath());
    }

    /**
     * A plain document Uri, not under a tree, the form ACTION_OPEN_DOCUMENT returns for a single
     * file.
     */
    private Uri document(File file) {
        return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, file.getPath());
    }

    private void save(String title) {
        // A one-hour, non-repeating event beginning at now, so it starts on today's pages.
        CalendarEvents.EventData event = new CalendarEvents.EventData(now);
        event.endTime = event.beginTime + DateUtils.HOUR_IN_MILLIS;
        event.title = title;
        event.repeat = provider.RepeatType.DOES_NOT_REPEAT;
        CalendarEvents.saveEvent(settings, event);
        Tasks.idle();
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        // Collects the EXTRA_TEXT of every notification posted so far, in the shadow's order; a
        // notification without that extra adds null.
        for (Notification notification : shadowOf(settings.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /** Shows the main page of the tab and returns the texts it draws and shows. */
    private List<String> pageTexts(int tab) {
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(tab).select();
        Tasks.idle();
        List<String> texts = new ArrayList<>();
        for (Fragment page : main.get().getSupportFragmentManager().getFragments()) {
            // Only fragments whose user-visible hint is set are read; the other fragments the
            // manager holds are skipped.
            if (page.getUserVisibleHint()) {
                // Draws the page onto a 720x1280 bitmap through a canvas whose CharSequence
                // drawText records the drawn range and paints nothing; text drawn through other
                // drawText overloads is not caught here, which is why shown() also walks the
                // views.
                page.getView().draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)) {
                    @Override
                    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                        texts.add(text.subSequence(start, end).toString());
                    }
                });
                shown(page.getView(), texts);
            }
        }
        return texts;
    }

    /**
     * Depth-first, parent before children: a TextView adds its current text, and since a TextView
     * is not a ViewGroup the loop adds nothing more; the given list is returned.
     */
    private static List<String> shown(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /**
     * Returns the first checked CheckedTextView in the same depth-first order, or null when none
     * is checked.
     */
    private static CheckedTextView checked(View view) {
        if (view instanceof CheckedTextView && ((CheckedTextView) view).isChecked()) {
            return (CheckedTextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckedTextView found = checked(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the selected day (today) to open its dialog and returns the subtitles of its day pages. */
    private List<String> dayDialogSubtitles() {
        // The checked cell in the pager is taken as today; if none is checked, checked() returns
        // null and this throws.
        checked(main.get().findViewById(R.id.pager)).performClick();
        Tasks.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each child of the dialog's custom area is one day page, and only pages whose toolbar has
        // a subtitle add one, so the list is empty when no page has a subtitle.
        ViewGroup pages = dialog.findViewById(android.R.id.custom);
        List<String> subtitles = new ArrayList<>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            CharSequence subtitle = ((Toolbar) pages.getChildAt(i).findViewById(R.id.toolbar)).getSubtitle();
            if (subtitle != null) {
                subtitles.add(subtitle.toString());
            }
        }
        // Dismissed before returning, so the next call opens and reads a new dialog.
        dialog.dismiss();
        Tasks.idle();
        return subtitles;
    }

    @Test
    public void choosingLanguageReloadsLocaleAndClosesSettings() {
        // Before the change the title is a capitalised month word, a space and a four-digit year.
        assertTrue(main.get().getSupportActionBar().getTitle().toString().matches("[A-Z][a-z]+ \\d{4}"));
        // Opens the language list and then picks its third entry; the assertions below expect a
        // year 年 month 月 title after it.
        click(R.string.key_language);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Tasks.idle();

        // The choice closes settings and must reach the still-running MainActivity, whose title
        // and tab labels change.
        assertTrue(settings.isFinishing());
        assertTrue(main.get().getSupportActionBar().getTitle().toString().matches("\\d{4}年\\d{1,2}月"));
        // the app's own words follow: the month tab
        assertEquals("月", String.valueOf(((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(0).getText()));
    }

    @Test
    public void lunarSwitchTurnsLunarTextOffAndOn() {
        Calendar today = Calendar.getInstance();
        LunarCalendar lunarCalendar = new LunarCalendar(settings);
        // Expected cell text: today's festival if there is one, otherwise the lunar date; the
        // subtitle is the text a day page shows.
        String cell = SubtitleFormatter.formatFestival(today, lunarCalendar);
        cell = cell.isEmpty() ? SubtitleFormatter.formatLunar(today, lunarCalendar) : cell;
        String subtitle = SubtitleFormatter.format(settings, today, lunarCalendar);
        assertTrue(pageTexts(0).contains(cell));

        // The lunar preference starts on, as the first assertion shows, so this click turns it off
        // and the next one turns it back on.
        click(R.string.lunar_calendar);
        assertFalse(pageTexts(0).contains(cell));
        assertEquals(List.of(), dayDialogSubtitles());

        click(R.string.lunar_calendar);
        assertTrue(pageTexts(0).contains(cell));
        assertTrue(dayDialogSubtitles().contains(subtitle));
    }

    @Test
    public void exportWritesDatedFileIntoPickedFolderAndFailsWithNoEvents() throws Exception {
        // No event is saved yet, so this export must fail, and the failure notification names the
        // Uri of the document export() found in the folder.
        Uri failed = export(folder.newFolder());
        assertTrue(notifications().contains(settings.getString(R.string.msg_fail1, failed.toString())));

        save("Dentist");
        Uri exported = export(folder.newFolder());
        // The document id is the file path, so it leads straight back to the file.
        File file = new File(DocumentsContract.getDocumentId(exported));
        // The name is the export time as year-month-day, a space, then hours, minutes and seconds
        // separated by dots, with the .calendarplus extension; the name doubles as the assertion
        // message.
        assertTrue(file.getName(), file.getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.calendarplus"));
        assertTrue(Files.size(file.toPath()) > 0);
        assertTrue(notifications().contains(settings.getString(R.string.msg1, exported.toString())));
    }

    @Test
    public void importBringsExportedEventsBackAndRejectsOtherFiles() throws Exception {
        save("Dentist");
        // Exports into the folder root, then rebuilds the result as a plain document Uri, the form
        // an open-document picker returns for import.
        Uri exported = document(new File(DocumentsContract.getDocumentId(export(folder.getRoot()))));
        // Removes the saved event through id 1, the id the test takes the only saved event to
        // have, so import must bring it back.
        CalendarEvents.deleteEvent(settings, 1);
        Tasks.idle();
        for (int tab = 0; tab < 3; tab++) {
            assertFalse(pageTexts(tab).contains("Dentist"));
        }

        // Created after the export, so export() saw only its own file in the root.
        File other = folder.newFile("notes.txt");
        Files.writeString(other.toPath(), "not an export");
        // Import asks for a single document under request code 12; a file that is not an export is
        // refused with msg_fail2 and adds nothing to tab 2.
        pick(R.string.pref_key_import_storage, Intent.ACTION_OPEN_DOCUMENT, 12, document(other));
        assertTrue(notifications().contains(settings.getString(R.string.msg_fail2, document(other).toString())));
        assertFalse(pageTexts(2).contains("Dentist"));

        // Importing the real export restores the event on all three tabs.
        pick(R.string.pref_key_import_storage, Intent.ACTION_OPEN_DOCUMENT, 12, exported);
        for (int tab = 0; tab < 3; tab++) {
            assertTrue(pageTexts(tab).contains("Dentist"));
        }
        assertTrue(notifications().contains(settings.getString(R.string.msg2, exported.toString())));
    }
}
