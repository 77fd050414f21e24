/*
 * Stand-in for the onboarding tooltip library (com.soldetia.onboarding), which is not served: see README.
 */
package com.soldetia.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * A tooltip on a ToolTipRelativeLayout: its content in a frame with a pointer, placed below its
 * anchor (above where there is no room below), kept inside the layout, the pointer at the anchor.
 */
public class ToolTipView extends LinearLayout implements ViewTreeObserver.OnPreDrawListener {
    private static final long ANIMATION_MILLIS = 200;

    private final ToolTip toolTip;
    private final View anchor;
    private final View pointerUp;
    private final View pointerDown;
    private boolean shown;

    ToolTipView(Context context, ToolTip toolTip, View anchor) {
        super(context);
        this.toolTip = toolTip;
        this.anchor = anchor;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.tooltip, this, true);

        if (toolTip.getContentView() != null) {
            ViewGroup holder = findViewById(R.id.tooltip_contentholder);
            holder.removeAllViews();
            holder.addView(toolTip.getContentView());
        }
        findViewById(R.id.tooltip_shadow).setVisibility(toolTip.hasShadow() ? VISIBLE : GONE);
        pointerUp = findViewById(R.id.tooltip_pointer_up);
        pointerDown = findViewById(R.id.tooltip_pointer_down);
        pointerDown.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    /** Places the tooltip at its anchor before each frame, so it follows the anchor. */
    @Override
    public boolean onPreDraw() {
        View parent = (View) getParent();
        if (parent == null) return true;
        int[] parentAt = new int[2];
        int[] anchorAt = new int[2];
        parent.getLocationInWindow(parentAt);
        anchor.getLocationInWindow(anchorAt);
        float anchorX = anchorAt[0] - parentAt[0] + anchor.getWidth() / 2f;
        float anchorTop = anchorAt[1] - parentAt[1];
        float anchorBottom = anchorTop + anchor.getHeight();

        boolean below = anchorBottom + getHeight() <= parent.getHeight() || anchorTop < getHeight();
        if ((pointerUp.getVisibility() == VISIBLE) != below) {
            pointerUp.setVisibility(below ? VISIBLE : GONE);
            pointerDown.setVisibility(below ? GONE : VISIBLE);
            return false; // laid out again with the other pointer first
        }

        float x = clamp(anchorX - getWidth() / 2f, 0, parent.getWidth() - getWidth());
        setX(x);
        setY(below ? anchorBottom : anchorTop - getHeight());
        View pointer = below ? pointerUp : pointerDown;
        float inset = getResources().getDimension(R.dimen.tooltip_point_offset) / 2f;
        pointer.setX(clamp(anchorX - x - pointer.getWidth() / 2f, inset, getWidth() - pointer.getWidth() - inset));

        if (!shown) {
            shown = true;
            if (toolTip.getAnimationType() == ToolTip.AnimationType.FROM_MASTER_VIEW) {
                setPivotX(pointer.getX() + pointer.getWidth() / 2f);
                setPivotY(below ? 0 : getHeight());
                setScaleX(0);
                setScaleY(0);
                setAlpha(0);
                animate().scaleX(1).scaleY(1).alpha(1).setDuration(ANIMATION_MILLIS);
            }
        }
        return true;
    }

    /** Takes the tooltip off its layout (shrinking it into its anchor first, if it grew out of it). */
    public void remove() {
        if (toolTip.getAnimationType() == ToolTip.AnimationType.FROM_MASTER_VIEW && getParent() != null) {
            animate().scaleX(0).scaleY(0).alpha(0).setDuration(ANIMATION_MILLIS).withEndAction(this::detach);
        } else {
            detach();
        }
    }

    private void detach() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
