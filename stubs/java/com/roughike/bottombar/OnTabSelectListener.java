/*
 * Stand-in for the BottomBar library (com.roughike.bottombar), which no registry serves: only the
 * members that MainActivity calls, written from its calls.
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
