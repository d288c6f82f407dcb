/*
 * Stand-in for the BottomBar library (com.roughike.bottombar), which no registry serves: only the
 * members that MainActivity calls, written from its calls.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

/**
 * A row of tabs read from an XML resource (&lt;tabs&gt;&lt;tab id= icon= title=/&gt;&lt;/tabs&gt;); one
 * tab is selected at a time.
 */
public class BottomBar extends LinearLayout {
    /**
     * These colors are fixed; the library takes active and inactive tab colors from the bar's XML
     * attributes, which this stub ignores.
     */
    private static final int SELECTED_COLOR = Color.rgb(21, 101, 192);
    private static final int UNSELECTED_COLOR = Color.rgb(97, 97, 97);

    private BottomBarTab currentTab;
    private OnTabSelectListener onTabSelectListener;
    private TabSelectionInterceptor tabSelectionInterceptor;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setItems(int xmlRes) {
        removeAllViews();
        currentTab = null;
        try (XmlResourceParser parser = getResources().getXml(xmlRes)) {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    addTab(parser);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad tabs resource", e);
        }
    }

    private void addTab(XmlResourceParser parser) {
        final BottomBarTab tab = new BottomBarTab(getContext());
        tab.setId(parser.getAttributeResourceValue(null, "id", View.NO_ID));
        int icon = parser.getAttributeResourceValue(null, "icon", 0);
        tab.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        int title = parser.getAttributeResourceValue(null, "title", 0);
        tab.setTitle(title != 0 ? getResources().getString(title) : parser.getAttributeValue(null, "title"));
        tab.setTextColor(UNSELECTED_COLOR);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                select(tab);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public BottomBarTab getTabWithId(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id) {
                return (BottomBarTab) getChildAt(i);
            }
        }
        return null;
    }

    public void selectTabAtPosition(int position) {
        select((BottomBarTab) getChildAt(position));
    }

    /** Tells the listener at once which tab is selected: the first one until another is. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (currentTab == null && getChildCount() > 0) {
            show((BottomBarTab) getChildAt(0));
        } else if (currentTab != null) {
            listener.onTabSelected(currentTab.getId());
        }
    }

    public void setTabSelectionInterceptor(TabSelectionInterceptor interceptor) {
        tabSelectionInterceptor = interceptor;
    }

    private void select(BottomBarTab tab) {
        if (tab == currentTab) {
            return;
        }
        if (tabSelectionInterceptor != null && tabSelectionInterceptor.shouldInterceptTabSelection(
                currentTab != null ? currentTab.getId() : View.NO_ID, tab.getId())) {
            return;
        }
        show(tab);
    }

    private void show(BottomBarTab tab) {
        if (currentTab != null) {
            currentTab.setTextColor(UNSELECTED_COLOR);
        }
        currentTab = tab;
        tab.setTextColor(SELECTED_COLOR);
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tab.getId());
        }
    }
}
