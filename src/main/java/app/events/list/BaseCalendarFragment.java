package app.events.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for the calendar pages, the event screens and the day dialog pages: colour and size helpers
 * shared by their views.
 */
public class BaseCalendarFragment extends Fragment {

    /**
     * Tints the drawable in place (it is mutated first, so other users of the same resource keep
     * their colour) and returns it. A null drawable stays null.
     */
    public static Drawable tintDrawable(final Drawable drawable, final int color) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    /**
     * The background of a colour bar or header in an event's colour.
     */
    public Drawable createColorBackground(final Context context, final int color) {
        return new ColorDrawable(color);
    }

    /**
     * The status bar shade of a colour: the same hue, 20% darker.
     */
    public int toStatusBarColor(final int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * The colour with its alpha multiplied by factor.
     */
    public int adjustAlpha(final int color, final float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    public float dpToPixels(final Context context, final int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Called whenever a page's lazily built content has been attached or filled: shows it and lays
     * it out again. Safe to call repeatedly.
     */
    public void refreshContentView(final View view) {
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
    }

    /**
     * A day's event list sits in a fixed-height cell: it scrolls inside the cell on its own
     * instead of handing its scrolls to the enclosing list.
     */
    public void fitEventList(final RecyclerView list) {
        list.setNestedScrollingEnabled(false);
    }
}
