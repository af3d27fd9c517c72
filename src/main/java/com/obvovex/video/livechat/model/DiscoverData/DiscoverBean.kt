package com.obvovex.video.livechat.model.DiscoverData

/**
 * One page of the discover grid.
 */
data class DiscoverBean(
    var users: List<DiscoverInfo>? = null
)
