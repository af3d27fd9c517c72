package com.obvovex.video.livechat.model.DiscoverData

/**
 * The countries the discover list can be filtered by.
 */
data class CountryData(
    var countries_list: List<Country>? = null
)
