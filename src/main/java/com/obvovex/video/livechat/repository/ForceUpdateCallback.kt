/*
 * Posts a force-update reply into the given LiveData only for 2xx responses, even when the body is
 * null. Other codes and network failures post nothing and leave observers without a new value.
 */
package com.obvovex.video.livechat.repository

import androidx.lifecycle.MutableLiveData
import com.obvovex.video.livechat.model.forceUpdate.ForceUpdateModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForceUpdateCallback(private val liveData: MutableLiveData<ForceUpdateModel>) : Callback<ForceUpdateModel> {

    override fun onResponse(
        call: Call<ForceUpdateModel>,
        response: Response<ForceUpdateModel>
    ) {
        if (response.isSuccessful) {
            liveData.postValue(response.body())
        }
    }

    override fun onFailure(call: Call<ForceUpdateModel>, t: Throwable) {
    }
}
