package com.obvovex.video.livechat.model.DiscoverData

/**
 * One gender chip of the discover grid: its label and the code sent as sort_by.
 */
data class FilterDataModel(
    var name: String? = null,
    var code: String? = null
)
