/*
 * Draws a drawable line under each visible RecyclerView child. It paints in onDraw, beneath the
 * item views, and reserves no extra space between rows.
 */
package com.elnotec.eduwaredriver.ui.decoration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elnotec.eduwaredriver.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public DividerItemDecoration(Resources res, Context context) {
        super();
        // The divider is loaded once, and its intrinsic height sets the line thickness.
        divider = ContextCompat.getDrawable(context, R.drawable.divider_line);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts at the child's bottom plus its bottom margin. Example: bottom 120,
            // bottomMargin 4 and a 2 px drawable give bounds from 124 to 126, across the width
            // inside the list's padding.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
