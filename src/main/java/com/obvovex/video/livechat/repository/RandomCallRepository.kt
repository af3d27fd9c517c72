/*
 * Sends the random-call requests through one API service and returns each outcome as LiveData.
 * Results go out with postValue, which works from any thread and delivers on the main thread, so
 * values posted in quick succession may reach an observer only as the latest one.
 */
package com.obvovex.video.livechat.repository

import androidx.lifecycle.MutableLiveData
import core.network.api.callback.ApiResponseCallback
import com.obvovex.video.livechat.model.Call.InitiateRandomCallModel
import com.obvovex.video.livechat.model.Call.RandomCallDetailModel
import com.obvovex.video.livechat.service.ApiClientFactory
import retrofit2.Call
import retrofit2.Response

/**
 * Plain holder of LiveData for random-call requests; it does not extend androidx ViewModel.
 */
class RandomCallRepository {

    /**
     * Created once per repository, and every request of this instance goes through it.
     */
    private val apiService = ApiClientFactory.createApiService()
    val callDetailLiveData = MutableLiveData<RandomCallDetailModel?>()

    /**
     * Every call reuses the same callDetailLiveData, so observers from earlier calls also receive
     * later results. A missing body and a failure both post null.
     */
    fun fetchCallDetail(randomCallId: String): MutableLiveData<RandomCallDetailModel?> {
        // also returns the shared LiveData at once, but its value arrives later, so the caller
        // must observe it rather than read value.
        return callDetailLiveData.also { liveData ->
            apiService.getRandomCallDetail(randomCallId).enqueue(object : ApiResponseCallback<RandomCallDetailModel>() {
                override fun onResponse(
                    call: Call<RandomCallDetailModel>?,
                    response: Response<RandomCallDetailModel>?
                ) {
                    // Retrofit gives no body for a non-2xx reply, so that case posts null, the
                    // same as a network failure.
                    response?.body()?.let { model ->
                        liveData.postValue(model)
                    } ?: run {
                        liveData.postValue(null)
                    }
                }

                override fun onFailure(call: Call<RandomCallDetailModel>?, t: Throwable?) {
                    liveData.postValue(null)
                }
            })
        }
    }

    /**
     * Each call gets its own LiveData. An empty body or a failure posts a model with count -1 and
     * null status and callId, never null itself.
     */
    fun initiateRandomCall(gender: Int): MutableLiveData<InitiateRandomCallModel?> {
        val liveData = MutableLiveData<InitiateRandomCallModel?>()
        // enqueue runs asynchronously, so the returned LiveData stays empty until the callback
        // posts.
        apiService.getRandomCalls(gender).enqueue(InitiateCallCallback(liveData))
        return liveData
    }

    /**
     * A nested class, not an inner one, so it holds only the LiveData it posts to and no reference
     * to the repository.
     */
    class InitiateCallCallback(
        private val liveData: MutableLiveData<InitiateRandomCallModel?>
    ) : ApiResponseCallback<InitiateRandomCallModel>() {
        override fun onResponse(
            call: Call<InitiateRandomCallModel>?,
            response: Response<InitiateRandomCallModel>?
        ) {
            response?.body()?.let { model ->
                liveData.postValue(model)
            } ?: run {
                // Because this case still posts a model, observers can test count == -1 instead of
                // checking for null.
                liveData.postValue(InitiateRandomCallModel(status = null, callId = null, count = -1))
            }
        }

        override fun onFailure(call: Call<InitiateRandomCallModel>?, t: Throwable?) {
            liveData.postValue(InitiateRandomCallModel(status = null, callId = null, count = -1))
        }
    }
}
