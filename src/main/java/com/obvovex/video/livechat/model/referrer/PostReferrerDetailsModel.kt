/*
 * Immutable holder of install referrer details, where both times are nullable Long values.
 */
package com.obvovex.video.livechat.model.referrer

data class PostReferrerDetailsModel(
    val device: String?,
    val referer: String?,
    val referrerClickTime: Long?,
    val appInstallTime: Long?,
    val instantExperienceLaunched: Boolean?
)
