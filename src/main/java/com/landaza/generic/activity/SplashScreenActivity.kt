/*
 * Decides at launch whether to send the user to the login screen or the main screen. If the local
 * connection check says the user is connected, it goes straight to the main screen. Otherwise it
 * obtains a Retrofit instance, asks the server whether an account is mandatory, stores that flag
 * in default shared preferences and redirects on it. Any failure along the way shows a dialog that
 * cannot be cancelled, whose retry restarts the whole flow and whose quit finishes the activity. A
 * bundle under "ExtraBundleFromLogin" in the launching intent is passed on to the next screen,
 * after a reconnection attempt when the user is already connected.
 */
package com.landaza.generic.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager

import com.landaza.generic.R
import com.landaza.generic.interfaces.GetRetrofitCallback
import com.landaza.generic.interfaces.ReconnectionInterface
import com.landaza.generic.manager.ConnectionManager
import com.landaza.generic.model.NeedConnectionResponse
import com.landaza.generic.service.MyRetrofit
import com.landaza.generic.service.RestService
import com.landaza.generic.utils.LoggerUtils
import com.landaza.generic.utils.NetworkUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class SplashScreenActivity : BaseActivity() {

    /**
     * The redirect flow starts once per creation, while onResume below runs its version check
     * again every time the activity returns to the foreground.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleSplashScreenFlow()
    }

    override fun onResume() {
        super.onResume()
        checkAppVersion()
    }

    /**
     * If we know for sure that the user is connected, we pass "false" to [redirectUser].
     * However if user is not connected, we check if account identification is mandatory or not.
     */
    private fun handleSplashScreenFlow() {
        if (ConnectionManager.isUserConnected(this)) {
            redirectUser(false)
        } else {
            // Ask the server whether an account connection is required
            MyRetrofit.getInstance(this, object : GetRetrofitCallback {
                // The service is created from the delivered Retrofit instance, so no request is
                // sent until that instance exists.
                override fun onSuccess(retrofit: Retrofit) {
                    checkConnectionFlag(retrofit.create(RestService::class.java))
                }

                // The error text is ignored; any failure to obtain the client ends in the same
                // retry dialog.
                override fun onFailure(errorString: String) {
                    showRetryDialog()
                }
            })
        }
    }

    private fun checkConnectionFlag(restService: RestService) {
        restService.needAccountConnection().enqueue(
                object : Callback<NeedConnectionResponse> {
                    override fun onResponse(call: Call<NeedConnectionResponse>,
                                            response: Response<NeedConnectionResponse>) {
                        LoggerUtils.logCallAndResponse(call, response)
                        // Non-successful HTTP codes are handled like network failures: both lead
                        // to the retry dialog.
                        if (response.isSuccessful) {
                            val needConnectionResponse = response.body() as NeedConnectionResponse
                            // The flag is stored first and then drives the redirect: true opens
                            // LoginActivity, false opens MainActivity.
                            saveValueToPrefs(needConnectionResponse.isConnectionMandatory)
                            redirectUser(needConnectionResponse.isConnectionMandatory)
                        } else {
                            showRetryDialog()
                        }
                    }

                    override fun onFailure(call: Call<NeedConnectionResponse>,
                                           t: Throwable) {
                        showRetryDialog()
                    }
                }
        )
    }

    /** [needConnection] decides if we redirect the user to the LoginActivity or MainActivity */
    fun redirectUser(needConnection: Boolean) {
        // Try to preserve the bundle sent from the login flow
        val nextActivityIntent: Intent = when (needConnection) {
            true -> Intent(this, LoginActivity::class.java)
            false -> Intent(this, MainActivity::class.java)
        }
        // If the activity has no intent, nothing is started and the splash stays open. With the
        // extra present and the user connected, the bundle is passed on only after tryReconnect
        // succeeds; without a connected user it is passed on at once.
        intent?.let { receivedIntent ->
            if (receivedIntent.hasExtra("ExtraBundleFromLogin")) {
                if (ConnectionManager.isUserConnected(this)) {
                    ConnectionManager.tryReconnect(this,
                            object : ReconnectionInterface {
                                override fun onSuccess() {
                                    // The bundle is copied from the launching intent into the next
                                    // one, so the destination receives it under the same key.
                                    nextActivityIntent.putExtra("ExtraBundleFromLogin",
                                            receivedIntent.getBundleExtra("ExtraBundleFromLogin"))
                                    startActivity(nextActivityIntent)
                                    finish()
                                }

                                override fun onFailure() {
                                    // A failed reconnection is split by network state. Offline
                                    // shows a dialog whose retry calls redirectUser again with the
                                    // same flag. Online logs the user out through
                                    // ConnectionManager, and this activity is not finished in that
                                    // branch.
                                    if (!NetworkUtils.isConnected(this@SplashScreenActivity)) {
                                        AlertDialog.Builder(this@SplashScreenActivity)
                                                .setMessage(R.string.networking_noInternet_message)
                                                .setPositiveButton(R.string.alert_dialog_retry
                                                ) { _, _ -> redirectUser(needConnection) }
                                                .setNegativeButton(R.string.splash_screen_quit
                                                ) { _, _ -> finish() }
                                                .setCancelable(false)
                                                .create()
                                                .show()
                                    } else {
                                        // if reconnection failed, but internet is reachable, logout
                                        ConnectionManager.logOut(this@SplashScreenActivity)
                                    }
                                }
                            })
                } else {
                    nextActivityIntent.putExtra("ExtraBundleFromLogin",
                            receivedIntent.getBundleExtra("ExtraBundleFromLogin"))
                    startActivity(nextActivityIntent)
                    finish()
                }

            } else {
                // Without the extra, the chosen screen opens directly and the splash closes.
                startActivity(nextActivityIntent)
                finish()
            }
        }
    }

    /**
     * Only save the value returned from [checkConnectionFlag].
     */
    private fun saveValueToPrefs(isConnectionMandatory: Boolean) {
        // apply writes to disk in the background, but the in-memory preferences hold the new value
        // right away.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("key.Connection.Mandatory", isConnectionMandatory)
                .apply()
    }

    private fun showRetryDialog() {
        // The dialog cannot be cancelled, so a back press or an outside tap cannot dismiss it.
        // Retry reruns handleSplashScreenFlow from the local connection check, and quit finishes
        // the activity.
        AlertDialog.Builder(this)
                .setMessage(R.string.networking_noInternet_message)
                .setPositiveButton(R.string.alert_dialog_retry) { _, _ -> handleSplashScreenFlow() }
                .setNegativeButton(R.string.splash_screen_quit) { _, _ -> finish() }
                .setCancelable(false)
                .create()
                .show()
    }

}
