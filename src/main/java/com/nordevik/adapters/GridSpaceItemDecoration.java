/*
 * Spaces out RecyclerView items by giving every item half the horizontal and vertical gap on each
 * side, converted once from dp to px, so two neighbours end up one full gap apart.
 */
package com.nordevik.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spaceHorizontal;
    private int spaceVertical;

    public GridSpaceItemDecoration(int spaceHorizontal, int spaceVertical, Context context) {
        this.spaceHorizontal = PixelUtil.dipToPx(spaceHorizontal, context);
        this.spaceVertical = PixelUtil.dipToPx(spaceVertical, context);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer halving: a 5px gap gives 2px per side, so an odd gap loses a pixel.
        outRect.top = spaceVertical / 2;
        outRect.bottom = spaceVertical / 2;
        outRect.left = spaceHorizontal / 2;
        outRect.right = spaceHorizontal / 2;
    }
}
