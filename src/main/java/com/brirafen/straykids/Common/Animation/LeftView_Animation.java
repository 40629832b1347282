package com.brirafen.straykids.Common.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** Slides the main view horizontally from fromX to toX, uncovering or covering the left menu. */
public class LeftView_Animation extends Animation {

    private final View mView;
    private final float mFromX;
    private final float mToX;

    public LeftView_Animation(View view, float fromX, float toX) {
        mView = view;
        mFromX = fromX;
        mToX = toX;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mView.setX(mFromX + (mToX - mFromX) * interpolatedTime);
    }
}
