/*
 * Stand-in for the BottomBar library (com.roughike.bottombar), which no registry serves: only the
 * members that MainActivity calls, written from its calls.
 */
package com.roughike.bottombar;

/** Asked before each selection; true keeps the old tab. */
public interface TabSelectionInterceptor {
    boolean shouldInterceptTabSelection(int oldTabId, int newTabId);
}
