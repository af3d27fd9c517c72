package com.obvovex.gifts.models

/**
 * A gift as listed by the server; sent to the peer as JSON with [senderName] set.
 */
data class Gift(
    var id: String? = null,
    var img: String? = null,
    var name: String? = null,
    var coins: String? = null,
    var senderName: String? = null
)
