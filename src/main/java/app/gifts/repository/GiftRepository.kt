/*
 * Wraps the gift API calls in LiveData: each method starts an asynchronous Retrofit call and
 * returns a new LiveData that its callback fills in later. A response with a body publishes that
 * body, or for the gift list its gifts field; a failure publishes null.
 */
package app.gifts.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import core.network.api.callback.ApiResponseCallback
import app.common.factory.NetworkClassFactory
import app.common.provider.INetworkProvider
import app.gifts.api.GiftApi
import com.obvovex.common.models.StatusMessageModel
import com.obvovex.gifts.models.Gift
import com.obvovex.gifts.models.GiftsModel
import retrofit2.Call
import retrofit2.Response

class GiftRepository(networkProvider: INetworkProvider) {

    private val api: GiftApi = NetworkClassFactory.getApi(GiftApi::class.java, networkProvider)

    fun fetchGifts(): LiveData<List<Gift>?> {
        val call = api.getGifts()

        val data: MutableLiveData<List<Gift>?> = MutableLiveData()
        call.enqueue(GiftsCallback(data))
        return data
    }

    fun sendGift(giftId: String, hostId: String): LiveData<StatusMessageModel?> {
        val data: MutableLiveData<StatusMessageModel?> = MutableLiveData()
        val call = api.sendGift(giftId, hostId)
        call.enqueue(StatusCallback(data))
        return data
    }

    /**
     * A response without a body, such as one with a non-successful HTTP code, sets nothing, so
     * observers get no value at all in that case.
     */
    private class StatusCallback constructor(val data: MutableLiveData<StatusMessageModel?>) : ApiResponseCallback<StatusMessageModel>() {
        override fun onResponse(call: Call<StatusMessageModel>, response: Response<StatusMessageModel>?) {
            response?.let {
                // Assigning value directly means this callback must be delivered on the main
                // thread.
                it.body()?.let { body -> data.value = body }
            }
        }

        override fun onFailure(call: Call<StatusMessageModel>, t: Throwable) {
            data.value = null
        }
    }

    private class GiftsCallback constructor(val data: MutableLiveData<List<Gift>?>) : ApiResponseCallback<GiftsModel>() {
        override fun onResponse(call: Call<GiftsModel>, response: Response<GiftsModel>?) {
            response?.let {
                it.body()?.let { body -> data.value = body.gifts }
            }
        }

        override fun onFailure(call: Call<GiftsModel>, t: Throwable) {
            data.value = null
        }
    }
}
