package com.obvovex.video.livechat.model.Call

/**
 * Reply of a random-call search: status 0 searching (callId to poll), 2 too few coins.
 */
data class InitiateRandomCallModel(
    var status: Int? = null,
    var callId: String? = null,
    var count: Int? = null
)
