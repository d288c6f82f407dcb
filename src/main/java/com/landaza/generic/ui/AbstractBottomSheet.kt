/*
 * Base for bottom sheets. onCreateView inflates the layoutRes chosen by the subclass, hands the
 * root view to bindViews, then returns it.
 */
package com.landaza.generic.ui

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Bottom sheet that inflates [layoutRes] and lets the subclass bind its views.
 */
abstract class AbstractBottomSheet : BottomSheetDialogFragment() {

    abstract var layoutRes: Int

    abstract fun bindViews(rootView: View)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment adds the returned view to the container
        // itself.
        val rootView = inflater.inflate(layoutRes, container, false)
        bindViews(rootView)
        return rootView
    }
}
