/*
 * Sends call-ending requests and reports results through one LiveData held per repository
 * instance. endCall is fire-and-forget. checkCallStatus enqueues a request and at once returns the
 * shared statusLiveData. That LiveData only ever receives true, posted when the reply status is 1
 * or 2, or when the failure's cause text is "500" or "502", so observers see either nothing or
 * true.
 */
package com.obvovex.video.livechat.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvovex.common.models.StatusMessageModel
import com.obvovex.video.livechat.service.ApiClientFactory
import core.network.api.callback.ApiResponseCallback
import retrofit2.Call
import retrofit2.Response

class CallStatusRepository {
    /**
     * Shared by every checkCallStatus call, so an observer of one returned LiveData also sees a
     * true posted by a later call.
     */
    private val statusLiveData = MutableLiveData<Boolean>()

    fun endCall(videoCallingId: String) {
        val apiService = ApiClientFactory.createApiService()
        apiService.markVideoCallFailed(videoCallingId).enqueue(IgnoreResponseCallback())
    }

    fun checkCallStatus(videoCallingId: String, delay: Long, maxDuration: Long, pollInterval: Int): LiveData<Boolean> {
        val apiService = ApiClientFactory.createApiService()

        // delay, maxDuration and pollInterval are passed through unchanged, and this method itself
        // never waits or polls.
        apiService.endVideoCall(videoCallingId, delay, maxDuration, pollInterval)
            .enqueue(object : ApiResponseCallback<StatusMessageModel>() {
                override fun onResponse(
                    call: Call<StatusMessageModel>?,
                    response: Response<StatusMessageModel>?
                ) {
                    val model = response?.body()
                    // A null response or body gives a null status, so nothing is posted, and a
                    // status of 0 likewise leaves the LiveData unchanged.
                    if (model?.status == 1 || model?.status == 2) {
                        statusLiveData.postValue(true)
                    }
                }

                override fun onFailure(call: Call<StatusMessageModel>?, e: Throwable?) {
                    // Only the cause's message is checked, so a failure with no cause, or with
                    // cause text other than "500" or "502", posts nothing.
                    e?.cause?.message?.let {
                        if (it == "500" || it == "502") {
                            statusLiveData.postValue(true)
                        }

                    }
                }
            })
        return statusLiveData
    }
}
