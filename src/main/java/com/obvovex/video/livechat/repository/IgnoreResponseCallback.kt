package com.obvovex.video.livechat.repository

import l.h0
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Discards both outcomes, for requests whose reply is not needed, such as ending a call.
 */
class IgnoreResponseCallback : Callback<h0> {
    override fun onFailure(call: Call<h0>, t: Throwable) {

    }

    override fun onResponse(call: Call<h0>, response: Response<h0>) {

    }
}
