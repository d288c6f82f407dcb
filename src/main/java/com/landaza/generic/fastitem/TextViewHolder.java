/*
 * Holds the text view of the item_text layout, shared by the app-version, menu-page, logout and
 * modify-info rows.
 */
package com.landaza.generic.fastitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.landaza.generic.R;

/**
 * Holder of the one-line rows (layout item_text).
 */
public class TextViewHolder extends RecyclerView.ViewHolder {
    final TextView text;

    TextViewHolder(View view) {
        super(view);
        text = view.findViewById(R.id.text);
    }
}
