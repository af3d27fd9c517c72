package com.obvovex.video.livechat.model.Call

/**
 * A random call as polled: status 0 matched, with the channel to join.
 */
data class RandomCallDetailModel(
    var status: Int? = null,
    var channelId: String? = null,
    var token: String? = null,
    var name: String? = null,
    var userId: String? = null,
    var cometUid: String? = null
)
