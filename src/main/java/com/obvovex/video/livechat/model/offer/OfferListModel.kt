package com.obvovex.video.livechat.model.offer

/**
 * One offer of the offer wall; a row with a message carries only that message.
 */
data class OfferListModel(
    var id: Int? = null,
    var name: String? = null,
    var trackingUrl: String? = null,
    var message: String? = null,
    var banner: String? = null,
    var logo: String? = null,
    var coins: String? = null,
    var tagline: String? = null,
    var steps: List<Step>? = null
)

/**
 * One step of an offer.
 */
data class Step(
    var headline: String? = null
)
