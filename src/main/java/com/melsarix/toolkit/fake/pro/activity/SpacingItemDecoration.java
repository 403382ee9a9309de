/*
 * Adds horizontal gaps to RecyclerView items from a dimension resource. Every item gets spacing on
 * its right and the first item also gets it on its left, so with 8 px the items sit 8 px apart
 * with 8 px at both ends.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingItemDecoration(Context context, int spacingResId) {
        this.spacing = context.getResources().getDimensionPixelSize(spacingResId);
    }

    @Override
    public void getItemOffsets(
            Rect outRect,
            View view,
            RecyclerView parent,
            RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);

        // Views without an adapter position, such as ones being removed, get no offset.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // Right spacing on every item, left spacing only on the first
        outRect.right = spacing;

        if (position == 0) {
            outRect.left = spacing;
        }
    }
}
