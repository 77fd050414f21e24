/*
 * Stand-in for the onboarding tooltip library (com.soldetia.onboarding), which is not served: see README.
 */
package com.soldetia.onboarding;

import android.view.View;

/**
 * What a tooltip shows and how it appears, set up with the with* calls.
 */
public class ToolTip {

    public enum AnimationType {
        /** Appears and goes at once. */
        NONE,
        /** Grows out of the view it points at, and shrinks back into it. */
        FROM_MASTER_VIEW
    }

    private View contentView;
    private AnimationType animationType = AnimationType.NONE;
    private boolean shadow;

    public ToolTip withContentView(View view) {
        contentView = view;
        return this;
    }

    public ToolTip withAnimationType(AnimationType type) {
        animationType = type;
        return this;
    }

    public ToolTip withShadow() {
        shadow = true;
        return this;
    }

    View getContentView() {
        return contentView;
    }

    AnimationType getAnimationType() {
        return animationType;
    }

    boolean hasShadow() {
        return shadow;
    }
}
