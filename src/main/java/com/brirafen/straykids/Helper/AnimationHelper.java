/*
 * A shared singleton that starts fade, move and rotate view animations. All three go through
 * start, which sets the duration and keeps the final frame after the animation ends.
 */
package com.brirafen.straykids.Helper;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {

    private static final AnimationHelper instance = new AnimationHelper();

    public static AnimationHelper getInstance() {
        return instance;
    }

    /** Fades the view in (show) or out, and keeps it so. */
    public void alphaAnimation(View view, boolean show, long durationMillis) {
        start(view, new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0f), durationMillis);
    }

    public void moveAnimation(View view, float fromX, float toX, float fromY, float toY, long durationMillis) {
        // These are pixel offsets from the view's laid-out position. The layout itself does not
        // move, so touch areas stay where they were.
        start(view, new TranslateAnimation(fromX, toX, fromY, toY), durationMillis);
    }

    public void rotateAnimation(View view, float fromDegrees, float toDegrees, long durationMillis) {
        // Pivots on the view's own center, at half its width and half its height.
        start(view, new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), durationMillis);
    }

    private void start(View view, Animation animation, long durationMillis) {
        animation.setDuration(durationMillis);
        // Without this, the view would snap back to its starting look when the animation ends.
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }
}
