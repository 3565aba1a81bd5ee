// Stand-in for roughike's BottomBar library (com.roughike:bottom-bar), which no registry serves.
// The tabs are the bar's child views as laid out in the layout; a tab is known by its view id.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private static final float UNSELECTED_ALPHA = 0.6f;

    private OnTabSelectListener onTabSelectListener;
    private int currentTabPosition = 0;

    public BottomBar(Context context) {
        super(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabAtPosition(position);
                }
            });
        }
        showSelected();
    }

    // Like the library, the listener is told at once about the current tab
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (getChildCount() > 0) {
            listener.onTabSelected(getChildAt(currentTabPosition).getId());
        }
    }

    // Like the library, the listener hears only of a change of tab, not of a reselection
    public void selectTabAtPosition(int position) {
        boolean changed = position != currentTabPosition;
        currentTabPosition = position;
        showSelected();
        if (changed && onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(getChildAt(position).getId());
        }
    }

    // The selected tab is fully opaque, the others faded
    private void showSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == currentTabPosition);
            tab.setAlpha(i == currentTabPosition ? 1f : UNSELECTED_ALPHA);
        }
    }
}
