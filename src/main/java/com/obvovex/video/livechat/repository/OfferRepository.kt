/*
 * Fetches a page of offers and posts it, tagged with the page number, into one LiveData owned by
 * this repository instance. Every call returns that same LiveData, so observers see each page as
 * it arrives.
 */
package com.obvovex.video.livechat.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvovex.video.livechat.model.offer.OfferListModel
import com.obvovex.video.livechat.service.ApiClientFactory
import core.network.api.callback.ApiResponseCallback
import retrofit2.Call
import retrofit2.Response

class OfferRepository {
    private val offersLiveData = MutableLiveData<Pair<Int, ArrayList<OfferListModel>?>>()
    fun fetchOffers(page: Int): LiveData<Pair<Int, ArrayList<OfferListModel>?>> {
        val callback = object :  ApiResponseCallback<List<OfferListModel>>() {
            override fun onResponse(call: Call<List<OfferListModel>>?, response: Response<List<OfferListModel>>?) {
                response?.body()?.let {
                    // Copies the list into a new ArrayList to match the declared type. A missing
                    // body posts Pair(page, null), for example Pair(4, null).
                    offersLiveData.postValue(Pair(page, ArrayList(it)))
                } ?: offersLiveData.postValue(Pair(page, null))
            }
            override fun onFailure(call: Call<List<OfferListModel>>?, e: Throwable?) {
                // Failures are reported the same way as an empty body, so observers cannot tell
                // the two apart.
                offersLiveData.postValue(Pair(page, null))
            }
        }

        val apiService = ApiClientFactory.createApiService()
        apiService.getOffers(page).enqueue(callback)
        return offersLiveData
    }
}
