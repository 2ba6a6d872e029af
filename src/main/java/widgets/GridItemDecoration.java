/*
 * Separates the rows of a RecyclerView with a line. getItemOffsets reserves a strip below every
 * item, and onDraw paints that strip across the full list width. Both are sized by the same
 * one-dip value, so the gap and the line match.
 */
package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import me.lam.calendarplus.R;

/**
 * A 1 dp grid line below each day row, so seven rows take 7 dp besides their cells.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int size;

    public GridItemDecoration(final Context context) {
        // One dip in pixels, truncated by the cast; at xhdpi (density 2) this is 2 px.
        size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        paint.setColor(ContextCompat.getColor(context, R.color.grid_line));
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        outRect.set(0, 0, 0, size);
    }

    @Override
    public void onDraw(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            // Uses each child's layout bottom, the top of the strip reserved below it.
            canvas.drawRect(0, child.getBottom(), parent.getWidth(), child.getBottom() + size, paint);
        }
    }
}
