/*
 * Holds a purchase token and order ID, both nullable and mutable.
 */
package com.obvovex.video.livechat.model.billing

data class AcknowledgePurchaseModel(
    var token: String?,
    var orderId: String?
)
