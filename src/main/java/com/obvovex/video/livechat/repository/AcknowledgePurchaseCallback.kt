/*
 * Retrofit callback that discards both the reply and any failure, so callers such as
 * PurchaseRepository.acknowledgePurchase get no result and no error.
 */
package com.obvovex.video.livechat.repository

import com.obvovex.common.models.StatusMessageModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AcknowledgePurchaseCallback : Callback<StatusMessageModel> {

    override fun onResponse(call: Call<StatusMessageModel>, response: Response<StatusMessageModel>) {
        //do nothing
    }

    override fun onFailure(call: Call<StatusMessageModel>, t: Throwable) {

    }
}
