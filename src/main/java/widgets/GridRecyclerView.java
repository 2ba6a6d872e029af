package widgets;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The week page's list of day rows.
 */
public class GridRecyclerView extends RecyclerView {

    public GridRecyclerView(final Context context) {
        super(context);
    }
}
