package com.obvovex.video.livechat.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.u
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
     * Shared across fetches, so the page number travels with each result to show which request it
     * answers.
     */
    private val discoverLiveData = u<Pair<Int, DiscoverBean?>>()
    private val countriesLiveData = u<List<Country>?>()

    fun fetchCountries(): LiveData<List<Country>?> {
        val apiService = ApiClientFactory.createApiService()

        apiService.getCountries().enqueue(object : Callback<CountryData> {
            override fun onResponse(call: Call<CountryData>, response: Response<CountryData>) {
                // A missing body or a missing country list gives null, the same as a failure.
                response.body()?.countries_list?.let {
                    countriesLiveData.l(it)
                } ?: countriesLiveData.l(null)
            }

            override fun onFailure(call: Call<CountryData>, t: Throwable) {
                countriesLiveData.l(null)
            }
        })

        return countriesLiveData
    }

    fun fetchDiscover(page: Int, filter: String, country: String): LiveData<Pair<Int, DiscoverBean?>> {
        val callback = object : ApiResponseCallback<DiscoverBean>() {
            override fun onResponse(call: Call<DiscoverBean>?, response: Response<DiscoverBean>?) {
                // The body may be null here and is passed on with its page.
                discoverLiveData.l(Pair(page, response?.body()))
                return
            }

            override fun onFailure(call: Call<DiscoverBean>?, e: Throwable?) {
                // A failure still reports its page with null, and the error text is shown as a
                // toast when there is one.
                discoverLiveData.l(Pair(page, null))
                e?.message?.let { ToastUtil.showToast(it) }
                return
            }
        }

        val apiService = ApiClientFactory.createApiService()
        apiService.getDiscover(page, filter, country).enqueue(callback)
        return discoverLiveData
    }
}
