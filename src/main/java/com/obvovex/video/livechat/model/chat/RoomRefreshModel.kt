/*
 * Carries nullable room refresh data: a timeout flag, two message texts, a status and coin text.
 */
package com.obvovex.video.livechat.model.chat

data class RoomRefreshModel(
    val showTimeout: Boolean?,
    val message: String?,
    val status: String?,
    val messageWallet: String?,
    val coin: String?
)
