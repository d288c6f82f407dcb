/*
 * Stand-in for the BottomBar library (com.roughike.bottombar), which no registry serves: only the
 * members that MainActivity calls, written from its calls.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** A tab: its icon above its title; a click selects it through the bar. */
public class BottomBarTab extends TextView {

    BottomBarTab(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(0, 8, 0, 8);
    }

    public void setTitle(String title) {
        setText(title);
    }
}
