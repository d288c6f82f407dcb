/*
 * Base bottom sheet for errors that offer retry, cancel and orders actions over a shared layout.
 * Subclasses supply the icon, title and description resources, and callers set the callbacks and
 * the two visibility flags. bindViews fills the views, wires each button to its callback followed
 * by dismiss, and then applies the visibility rules.
 */
package com.landaza.generic.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.landaza.generic.BuildConfig
import com.landaza.generic.R

abstract class RetryAndOrderBottomSheet : AbstractBottomSheet() {

    override var layoutRes: Int = R.layout.bottom_sheet_error_layout

    /**
     * These are kept as fields so the refresh methods can toggle them after the lookup.
     */
    private var cancelButton : View? = null
    private var ordersButton : View? = null

    abstract var iconRes: Int

    abstract var titleRes: Int

    abstract var descriptionRes: Int

    var shouldShowCancelButton = false

    var shouldShowOrdersButton = false

    var onRetryClick: () -> Unit = {}

    /**
     * Unlike onRetryClick, this callback is nullable: a null value makes the orders button only
     * dismiss the sheet.
     */
    var onShowEBilletsClick: (() -> Unit)? = {}

    override fun bindViews(rootView: View) {
        rootView.findViewById<ImageView>(R.id.icon)?.setImageResource(iconRes)
        rootView.findViewById<TextView>(R.id.title)?.setText(titleRes)
        rootView.findViewById<TextView>(R.id.description)?.setText(descriptionRes)

        // Each lookup uses a safe call, so a layout without one of these ids just skips that view.
        rootView.findViewById<View>(R.id.retry_button)?.setOnClickListener {
            onRetryClick()
            dismiss()
        }

        cancelButton = rootView.findViewById(R.id.cancel_button)
        cancelButton?.setOnClickListener {
            dismiss()
        }


        ordersButton = rootView.findViewById<View>(R.id.orders_button)
        ordersButton?.setOnClickListener {
            onShowEBilletsClick?.invoke()
            dismiss()
        }

        // Visibility is applied only here, so changing the flags after binding has no effect until
        // the views are bound again.
        refreshCancelButtonVisibility()
        refreshOrderButtonVisibility()
    }

    private fun refreshOrderButtonVisibility() {
        // Both the build flag and the caller's flag must be true; for example, a false
        // SUPPORT_MY_ORDER hides the button even when shouldShowOrdersButton is true.
        if (BuildConfig.SUPPORT_MY_ORDER && shouldShowOrdersButton) {
            ordersButton?.visibility = View.VISIBLE
        } else {
            ordersButton?.visibility = View.GONE
        }
    }

    private fun refreshCancelButtonVisibility() {
        if (shouldShowCancelButton) {
            cancelButton?.visibility = View.VISIBLE
        } else {
            cancelButton?.visibility = View.GONE
        }
    }

}
