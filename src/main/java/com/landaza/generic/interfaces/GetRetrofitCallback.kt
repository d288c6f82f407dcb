package com.landaza.generic.interfaces

import retrofit2.Retrofit

/**
 * Answer of MyRetrofit.getInstance: a Retrofit on the API's base URL, or why there is none.
 */
interface GetRetrofitCallback {

    fun onSuccess(retrofit: Retrofit)

    fun onFailure(errorString: String)

}
