/*
 * Holds a payment reply: link, message, receipt id and status, each nullable.
 */
package com.obvovex.video.livechat.model.payment

data class PaymentModel(
    var link: String?,
    var message: String?,
    var receiptId: String?,
    var status: Int?
)
