/*
 * Stand-in for the onboarding tooltip library (com.soldetia.onboarding), which is not served: see README.
 */
package com.soldetia.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The layer that tooltips are shown on, laid over the views they point at.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the tooltip's view for the anchor. The caller adds it to this layout; there it places
     * itself next to the anchor.
     */
    public ToolTipView showToolTipForView(ToolTip toolTip, View anchor) {
        return new ToolTipView(getContext(), toolTip, anchor);
    }
}
