package com.eltevex.newsair.newsair;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Spaces the cards of a list by the given amount on every side.
 */
public class SpacesItemDecorationOther extends RecyclerView.ItemDecoration {
    protected int space;

    public SpacesItemDecorationOther(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;
        outRect.top = 0;

        // Only the first row gets a top space, so two cards never get twice the space between them.
        int spans = 1;
        if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            spans = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
        if (parent.getChildAdapterPosition(view) < spans) {
            outRect.top = space + getFirstRowTop();
        }
    }

    /**
     * Height of the bars that overlay the top of the list.
     */
    protected int getFirstRowTop() {
        return 0;
    }
}
