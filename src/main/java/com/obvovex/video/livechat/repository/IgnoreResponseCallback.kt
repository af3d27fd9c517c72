/*
 * Retrofit callback for raw bodies that ignores both replies and failures, and
 * CallStatusRepository.endCall uses it for fire-and-forget requests.
 */
package com.obvovex.video.livechat.repository

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IgnoreResponseCallback : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

    }
}
