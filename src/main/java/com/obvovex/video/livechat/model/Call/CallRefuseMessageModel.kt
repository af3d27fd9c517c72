package com.obvovex.video.livechat.model.Call

/**
 * The response (JSON) a callee refuses an invitation with: type 0 normal call, 1 other; the text
 * shown to the caller.
 */
data class CallRefuseMessageModel(
    val type: Int,
    val message: String
)
