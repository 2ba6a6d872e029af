/*
 * Backs up calendarplus.db under the key database; getFilesDir points at the database folder
 * because FileBackupHelper resolves file names against getFilesDir.
 */
package me.lam.calendarplus;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

import java.io.File;

public class CalendarPlusBackupAgent extends BackupAgentHelper {
    @Override
    public File getFilesDir() {
        return getDatabasePath("calendarplus.db").getParentFile();
    }

    @Override
    public void onCreate() {
        addHelper("database", new FileBackupHelper(this, "calendarplus.db"));
    }
}
