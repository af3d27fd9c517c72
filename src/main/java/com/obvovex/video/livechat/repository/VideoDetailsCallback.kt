/*
 * Posts the video call details body into the given LiveData for 2xx responses only, even when that
 * body is null. Other status codes and failures post nothing, so observers simply receive no
 * value.
 */
package com.obvovex.video.livechat.repository

import androidx.lifecycle.MutableLiveData
import com.obvovex.video.livechat.model.Call.VideoDetailsModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoDetailsCallback(private val liveData: MutableLiveData<VideoDetailsModel>) : Callback<VideoDetailsModel> {

    override fun onResponse(call: Call<VideoDetailsModel>, response: Response<VideoDetailsModel>) {
        if (response.isSuccessful) {
            liveData.postValue(response.body())
        }
    }

    override fun onFailure(call: Call<VideoDetailsModel>, t: Throwable) {

    }
}
