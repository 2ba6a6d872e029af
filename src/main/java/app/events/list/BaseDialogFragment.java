package app.events.list;

import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Base for the picker dialogs and the day dialog.
 */
public class BaseDialogFragment extends AppCompatDialogFragment {

    public Drawable tintDrawable(final Drawable drawable, final int color) {
        return BaseCalendarFragment.tintDrawable(drawable, color);
    }
}
