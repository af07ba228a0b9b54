/*
 * Draws a drawable as a horizontal divider under each child the RecyclerView currently shows,
 * after reserving the drawable's height below every item.
 */
package com.dortenia.avtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecycleViewDivider extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public RecycleViewDivider(Context context, int drawableId) {
        this.divider = context.getResources().getDrawable(drawableId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves the divider's height below each item, where onDraw draws it.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    // 在每个子项底部绘制分隔线
    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        // The divider spans the list's width inside its left and right padding.
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin and is as tall as the drawable: a child
            // ending at 300 with a margin of 8 and a 2-pixel drawable gets a divider from 308 to
            // 310.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + divider.getIntrinsicHeight();
            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            divider.draw(c);
        }
    }
}
