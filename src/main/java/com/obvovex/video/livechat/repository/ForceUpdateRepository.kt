/*
 * Lazily created singleton that enqueues checkForceUpdate with the "gaid" value read from
 * AppPreferences. Each call returns a new LiveData, which ForceUpdateCallback fills.
 */
package com.obvovex.video.livechat.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvovex.video.livechat.model.forceUpdate.ForceUpdateModel
import com.obvovex.video.livechat.prefs.AppPreferences
import com.obvovex.video.livechat.service.ApiClientFactory

class ForceUpdateRepository private constructor() {
    fun checkForceUpdate(): LiveData<ForceUpdateModel> {
        // A fresh LiveData per call means separate callers never see each other's results.
        val forceUpdateLiveData = MutableLiveData<ForceUpdateModel>()

        val gaId = AppPreferences.getInstance().getString("gaid")

        val apiService = ApiClientFactory.createApiService()
        apiService.checkForceUpdate(gaId).enqueue(ForceUpdateCallback(forceUpdateLiveData))

        return forceUpdateLiveData
    }

    companion object {
        private var instance: ForceUpdateRepository? = null

        /**
         * The private constructor makes this the only way to get an instance. The first call
         * creates it and later calls return the same one.
         */
        fun getInstance(): ForceUpdateRepository? {
            if (instance == null) {
                setInstance(ForceUpdateRepository())
            }
            return instance
        }

        private fun setInstance(repository: ForceUpdateRepository) {
            instance = repository
        }
    }
}
