/*
 * Purchase verification reply with nullable fields, where purchaseAmount is held as a String.
 */
package com.obvovex.video.livechat.model.payment

data class VerifyPurchaseModel(
    var message: String?,
    var status: Int?,
    var sku: String?,
    var purchaseAmount: String?,
    var purchaseSource: String?,
    var currency: String?
)
