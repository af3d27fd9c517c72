/*
 * Loads the country list and pages of discover users, handing results to callers as LiveData. Each
 * fetch enqueues an asynchronous call and returns this instance's LiveData at once, and the value
 * arrives later through postValue. Repeated calls reuse the same LiveData. A failed or empty reply
 * is posted as null rather than skipped, so observers always hear back.
 */
package com.obvovex.video.livechat.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvovex.video.livechat.model.DiscoverData.Country
import com.obvovex.video.livechat.model.DiscoverData.CountryData
import com.obvovex.video.livechat.model.DiscoverData.DiscoverBean
import com.obvovex.video.livechat.service.ApiClientFactory
import com.obvovex.video.livechat.util.ToastUtil
import core.network.api.callback.ApiResponseCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiscoverRepository {

    /**
     * Pairs each page body with the page number it was requested for, so an observer can tell page
     * 2's result from page 1's.
     */
    private val discoverLiveData = MutableLiveData<Pair<Int, DiscoverBean?>>()
    private val countriesLiveData = MutableLiveData<List<Country>?>()

    fun fetchCountries(): LiveData<List<Country>?> {
        val apiService = ApiClientFactory.createApiService()

        apiService.getCountriesList().enqueue(object : Callback<CountryData> {
            override fun onResponse(call: Call<CountryData>, response: Response<CountryData>) {
                // postValue returns Unit, so the elvis branch runs only when the body or
                // countries_list is null, never after a successful post.
                response.body()?.countries_list?.let {
                    countriesLiveData.postValue(it)
                } ?: countriesLiveData.postValue(null)
            }

            override fun onFailure(call: Call<CountryData>, t: Throwable) {
                countriesLiveData.postValue(null)
            }
        })

        return countriesLiveData
    }

    fun fetchDiscover(page: Int, filter: String, country: String): LiveData<Pair<Int, DiscoverBean?>> {
        val callback = object : ApiResponseCallback<DiscoverBean>() {
            override fun onResponse(call: Call<DiscoverBean>?, response: Response<DiscoverBean>?) {
                // The body may be null for an unsuccessful reply, and it is posted as is, paired
                // with its page.
                discoverLiveData.postValue(Pair(page, response?.body()))
                return
            }

            override fun onFailure(call: Call<DiscoverBean>?, e: Throwable?) {
                // A failed page 3 posts Pair(3, null) and then, if the error has a message, shows
                // that message as a toast.
                discoverLiveData.postValue(Pair(page, null))
                e?.message?.let { ToastUtil.showToast(it) }
                return
            }
        }

        val apiService = ApiClientFactory.createApiService()
        apiService.getDiscoverUsers(page, filter, country).enqueue(callback)
        return discoverLiveData
    }
}
