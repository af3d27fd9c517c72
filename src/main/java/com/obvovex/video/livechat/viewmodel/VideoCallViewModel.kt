/*
 * Fetches video call details for a user and turns the result into an action. A status of 1
 * publishes the stored user type, and a status of 2 flags an error. Any other value, including
 * null, starts the video call with the detail fields and the user id set through setChUserId.
 */
package com.obvovex.video.livechat.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obvovex.video.livechat.prefs.AppPreferences
import com.obvovex.video.livechat.model.Call.VideoDetailsModel
import com.obvovex.video.livechat.repository.VideoDetailsRepository
import com.obvovex.video.livechat.util.AppUtils

class VideoCallViewModel : ViewModel() {

    private val repository = VideoDetailsRepository()
    private val statusLiveData = MutableLiveData<Int?>()
    private val errorLiveData = MutableLiveData<Boolean?>()
    private val activityFinishLiveData = MutableLiveData<Void?>()
    private var callUserId: String? = null

    fun getVideoDetails(chUserId: String): LiveData<VideoDetailsModel> {
        return repository.getVideoDetails(chUserId)
    }

    fun handleVideoDetails(context: Context, videoDetails: VideoDetailsModel) {
        val status = videoDetails.status
        // Status 1 stops here and posts AppPreferences' user type instead of starting a call.
        if (status != null && status == 1) {
            statusLiveData.setValue(AppPreferences.getInstance().userType)
            return
        }

        if (status != null && status == 2) {
            errorLiveData.setValue(true)
            return
        }

        // Reached when status is null or anything other than 1 or 2; callUserId is null unless
        // setChUserId ran first.
        AppUtils.startVideoCall(
            videoDetails.getReceiverUid(),
            videoDetails.getVideo_call_id(),
            callUserId,
            videoDetails.getName(),
            videoDetails.getImg(),
            videoDetails.getChannelId(),
            videoDetails.getMyToken(),
            videoDetails.getOtherUserToken()
        )
    }

    fun setChUserId(chUserId: String?) {
        callUserId = chUserId
    }
}
