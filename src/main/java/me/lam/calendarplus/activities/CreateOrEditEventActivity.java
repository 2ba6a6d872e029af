package me.lam.calendarplus.activities;

/**
 * Placeholder so that EventFragment compiles on this branch; issue10-edit writes the editor screen
 * under this name (take its file on merge).
 */
public final class CreateOrEditEventActivity extends BaseActivity {

    @Override
    void onLanguageChanged() {
        recreate();
    }
}
