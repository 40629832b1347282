/*
 * Moves a view's real Y position on each animation frame, linearly by interpolated time. Because
 * setY changes the view itself, the view stays where the animation ends.
 */
package com.brirafen.straykids.Common.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** Moves the control panel vertically from fromY to toY. */
public class ControlView_Animation extends Animation {

    private final View mView;
    private final float mFromY;
    private final float mToY;

    public ControlView_Animation(View view, float fromY, float toY) {
        mView = view;
        mFromY = fromY;
        mToY = toY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, from 100 to 400 at interpolated time 0.5 gives 100 + 300 × 0.5 = 250.
        mView.setY(mFromY + (mToY - mFromY) * interpolatedTime);
    }
}
