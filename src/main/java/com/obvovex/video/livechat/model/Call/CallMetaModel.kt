package com.obvovex.video.livechat.model.Call

/**
 * A call's details as they travel (JSON) in the call invitation's content.
 */
data class CallMetaModel(
    val callerImage: String,
    val calleeImage: String,
    val callerName: String,
    val calleeName: String,
    val hostUserCometId: String,
    val videoCallId: String,
    val channelName: String,
    val callerAgoraToken: String,
    val calleeAgoraToken: String
)
