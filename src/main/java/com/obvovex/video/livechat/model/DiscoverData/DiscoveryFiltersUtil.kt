/*
 * Pairs each gender chip's localized label with the code the backend expects, in display order,
 * building a fresh list on every call.
 */
package com.obvovex.video.livechat.model.DiscoverData

import android.content.res.Resources
import com.obvovex.video.livechat.R

/**
 * The gender chips of the discover grid, the first being the default. Codes as the random chat's
 * gender picker uses them: 0 anybody, 2 women, 1 men.
 */
object DiscoveryFiltersUtil {
    /**
     * Labels come from the given Resources, so a new list follows that object's current locale.
     */
    fun getDiscoveryFilters(resources: Resources): List<FilterDataModel> = listOf(
        FilterDataModel(resources.getString(R.string.anybody), "0"),
        FilterDataModel(resources.getString(R.string.women), "2"),
        FilterDataModel(resources.getString(R.string.men), "1")
    )
}
