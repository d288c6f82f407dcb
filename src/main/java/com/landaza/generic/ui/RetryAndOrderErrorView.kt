/*
 * Inline view version of the error bottom sheets: it inflates the same error layout into itself
 * and switches its texts and icon between a server-error state and a no-internet state. The cancel
 * button is always hidden, and the orders button is hidden when the build does not support orders.
 * The host handles clicks by attaching listeners for retry and orders.
 */
package com.landaza.generic.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.landaza.generic.BuildConfig
import com.landaza.generic.R

class RetryAndOrderErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var title: TextView? = null
    private var description: TextView? = null
    private var iconView: ImageView? = null
    private var retryButton: Button? = null
    private var ordersButton: Button? = null

    /**
     * This runs for every constructor overload generated by JvmOverloads, so both XML inflation
     * and code construction get the child views.
     */
    init {
        init()
    }

    fun init() {
        // Passing this as root attaches the inflated layout to this FrameLayout, and the returned
        // view is this frame, in which the ids are looked up.
        val view = View.inflate(context, R.layout.bottom_sheet_error_layout, this)
        title = view.findViewById(R.id.title)
        description = view.findViewById(R.id.description)
        iconView = view.findViewById(R.id.icon)
        retryButton= view.findViewById(R.id.retry_button)
        ordersButton = view.findViewById(R.id.orders_button)

        if (!BuildConfig.SUPPORT_MY_ORDER) {
            ordersButton?.visibility = View.GONE
        }

        val cancelButton = view.findViewById<View>(R.id.cancel_button)
        // Unlike the other lookups, this one is not null-safe, so the layout must contain
        // cancel_button.
        cancelButton.visibility = View.GONE
    }

    fun updateState(state: ViewState) {
        // Until the first updateState call, the view shows whatever the layout itself defines.
        when (state) {
            ViewState.SERVER_ERROR -> {
                title?.setText(R.string.dns_missing_url_title)
                description?.setText(R.string.dns_missing_url_message)
                iconView?.setImageResource(R.drawable.ic_server_error)
            }

            ViewState.NO_INTERNET_ERROR -> {
                title?.setText(R.string.networking_noInternet_title)
                description?.setText(R.string.networking_noInternet_message)
                iconView?.setImageResource(R.drawable.ic_no_internet)
            }
        }
    }

    fun setRetryClickListener(listener: OnClickListener) {
        retryButton?.setOnClickListener(listener)
    }

    /**
     * When orders are unsupported the button stays gone, so a user can never trigger a listener
     * set here.
     */
    fun setMyOrdersClickListener(listener: OnClickListener) {
        ordersButton?.setOnClickListener(listener)
    }

    enum class ViewState {
        SERVER_ERROR,
        NO_INTERNET_ERROR,
    }

}
