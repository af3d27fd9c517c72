/*
 * Forwards random-call requests to RandomCallRepository: details for an existing random call by
 * id, and starting a new one for a gender code.
 */
package com.obvovex.video.livechat.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.obvovex.video.livechat.model.Call.InitiateRandomCallModel
import com.obvovex.video.livechat.model.Call.RandomCallDetailModel
import com.obvovex.video.livechat.repository.RandomCallRepository

class RandomCallViewModel : ViewModel() {

    private val repository = RandomCallRepository()

    /**
     * Returns the repository's LiveData as is; its value may be null.
     */
    fun getRandomCallDetails(randomCallId: String): LiveData<RandomCallDetailModel?> {
        return repository.fetchCallDetail(randomCallId)
    }

    /**
     * gender is passed unchanged to the repository.
     */
    fun getInitiateCall(gender: Int): LiveData<InitiateRandomCallModel?> {
        return repository.initiateRandomCall(gender)
    }
}
