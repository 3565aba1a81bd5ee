// Stand-in for Matthew Tamlin's Sliding Intro Screen library (com.matthew-tamlin:sliding-intro-screen),
// which no registry serves. The dots are the indicator's child views as laid out in the layout.
package com.matthewtamlin.sliding_intro_screen_library.indicators;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DotIndicator extends LinearLayout {

    private static final float SELECTED_SCALE = 1.5f;
    private static final float UNSELECTED_ALPHA = 0.4f;
    private static final int ANIMATION_MS = 200;

    public DotIndicator(Context context) {
        super(context);
    }

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setSelectedItem(0, false);
    }

    // The selected dot is opaque and larger, the others dimmed at normal size
    public void setSelectedItem(int index, boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            float alpha = i == index ? 1f : UNSELECTED_ALPHA;
            float scale = i == index ? SELECTED_SCALE : 1f;
            dot.setSelected(i == index);
            if (animate) {
                dot.animate().alpha(alpha).scaleX(scale).scaleY(scale).setDuration(ANIMATION_MS);
            } else {
                dot.animate().cancel();
                dot.setAlpha(alpha);
                dot.setScaleX(scale);
                dot.setScaleY(scale);
            }
        }
    }
}
