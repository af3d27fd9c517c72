/*
 * Requests video call details for a user id and returns a LiveData that VideoDetailsCallback fills
 * once the reply arrives.
 */
package com.obvovex.video.livechat.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvovex.video.livechat.model.Call.VideoDetailsModel
import com.obvovex.video.livechat.service.ApiClientFactory

class VideoDetailsRepository {
    private val videoDetailsLiveData = MutableLiveData<VideoDetailsModel>()

    fun getVideoDetails(chUserId: String): LiveData<VideoDetailsModel> {
        // Each call builds its own LiveData, so concurrent requests for different users do not
        // overwrite one another's results.
        val detailsLiveData = MutableLiveData<VideoDetailsModel>()
        val callback = VideoDetailsCallback(detailsLiveData)
        val apiService = ApiClientFactory.createApiService()
        apiService.getVideoCallDetails(chUserId).enqueue(callback)
        return detailsLiveData
    }
}
