/*
 * Animates a view's layout height between zero and the height its layout params held at
 * construction. Mode 0 expands the view from zero and leaves it at that height. Any other mode
 * shrinks it to zero, then hides it.
 */
package com.elnotec.eduwaredriver.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {

    private int mode;

    private View view;
    private int initialHeight;

    public ExpandAnimation(final View view, final int duration, final int mode) {
        this.setDuration(duration);
        this.view = view;
        this.initialHeight = view.getLayoutParams().height;
        this.mode = mode;
        // Expand mode hides the height before the animation starts, so the view never shows at
        // full size first.
        if (mode == 0) {
            this.view.getLayoutParams().height = 0;
            this.view.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        if (interpolatedTime < 1) {
            if (mode == 0) {
                // With initialHeight 200 and time 0.5 the view is 100 pixels tall.
                view.getLayoutParams().height = (int) (initialHeight * interpolatedTime);
            } else {
                // With initialHeight 200 and time 0.25 the view is 200 - 50 = 150 pixels tall.
                view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
            }
        } else {
            if (mode == 0) {
                view.getLayoutParams().height = initialHeight;
            } else {
                // Lays out at zero and hides the view. It then puts the original height back in
                // the params, so a later expand or show has it. The return skips the shared
                // requestLayout below.
                view.getLayoutParams().height = 0;
                view.setVisibility(View.GONE);
                view.requestLayout();
                view.getLayoutParams().height = initialHeight;
                return;
            }
        }
        view.requestLayout();
    }

}
