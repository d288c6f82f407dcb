package com.landaza.generic.interfaces

import android.os.Bundle

/**
 * Implemented by the host activity so fragments can switch tabs or start login without knowing its
 * type.
 */
interface FragmentListener {

    /**
     * Allows the fragment to ask the parent activity to switch to the orders tab.
     */
    fun switchToMyOrdersTab()

    /**
     * Allows the fragment to ask the parent activity to open the login screen for a result.
     */
    fun callLoginForResult(requestCode: Int, extras: Bundle?)

}
