package com.obvovex.video.livechat.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.u
import com.obvovex.video.livechat.model.Call.VideoDetailsModel
import com.obvovex.video.livechat.service.ApiClientFactory

class VideoDetailsRepository {
    private val videoDetailsLiveData = u<VideoDetailsModel>()

    fun getVideoDetails(chUserId: String): LiveData<VideoDetailsModel> {
        // Each request gets a new holder, so results for different user ids never mix.
        val detailsLiveData = u<VideoDetailsModel>()
        val callback = VideoDetailsCallback(detailsLiveData)
        val apiService = ApiClientFactory.createApiService()
        apiService.getVideoDetails(chUserId).enqueue(callback)
        return detailsLiveData
    }
}
