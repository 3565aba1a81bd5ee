// Stand-in for roughike's BottomBar library (com.roughike:bottom-bar), which no registry serves:
// told which tab has been selected.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
