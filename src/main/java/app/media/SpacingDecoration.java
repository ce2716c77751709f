/*
 * Gives every RecyclerView item the same inset of spacing pixels on all four sides. Neighbouring
 * items therefore end up 2 × spacing apart while the outer edges get spacing once; with spacing 8,
 * items are 16 apart.
 */
package app.media;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    public int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        rect.set(0, 0, 0, 0);

        rect.set(spacing, spacing, spacing, spacing);
    }
}
