/*
 * Bottom sheet that binds a single text. The caller sets title before the view is created, because
 * bindViews copies it only once, when the view is created.
 */
package com.landaza.generic.ui

import android.view.View
import android.widget.TextView

import com.landaza.generic.R

/**
 * Error sheet that only shows its [title].
 */
class SimpleErrorBottomSheet : AbstractBottomSheet() {

    override var layoutRes: Int = R.layout.bottom_sheet_simple_error_layout

    var title: String = ""

    override fun bindViews(rootView: View) {
        // The ?. call skips binding when the layout has no view with this id.
        rootView.findViewById<TextView>(R.id.title)?.text = title
    }
}
