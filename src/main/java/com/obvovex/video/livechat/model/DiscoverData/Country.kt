package com.obvovex.video.livechat.model.DiscoverData

/**
 * One country of the discover filter.
 */
data class Country(
    var country: String? = null,
    var country_code: String? = null
)
