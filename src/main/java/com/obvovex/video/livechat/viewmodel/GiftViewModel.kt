/*
 * Forwards gift listing and sending to GiftRepository, returning its LiveData unchanged.
 */
package com.obvovex.video.livechat.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.gifts.repository.GiftRepository
import com.obvovex.common.models.StatusMessageModel
import com.obvovex.gifts.models.Gift
import com.obvovex.video.livechat.activities.ObvoVexApplication

class GiftViewModel : ViewModel() {

    /**
     * The !! throws a NullPointerException if the application instance is not set when this
     * ViewModel is created.
     */
    private val repository = GiftRepository(ObvoVexApplication.instance!!)

    fun getGifts(): LiveData<List<Gift>?> {
        return repository.fetchGifts()
    }

    fun getSendGiftStatus(giftId: String, hostId: String): LiveData<StatusMessageModel?> {
        return repository.sendGift(giftId, hostId)
    }
}
