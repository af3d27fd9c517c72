/*
 * Lazily created singleton that sends a purchase token and product id through reverifyPayment and
 * ignores the outcome via AcknowledgePurchaseCallback.
 */
package com.obvovex.video.livechat.repository

import com.obvovex.video.livechat.model.billing.AcknowledgePurchaseModel
import com.obvovex.video.livechat.service.ApiClientFactory

class PurchaseRepository {

    fun acknowledgePurchase(productId: String?, purchaseToken: String?) {
        // The model takes the token first and the product id second, the reverse of this method's
        // parameter order.
        val acknowledgeModel = AcknowledgePurchaseModel(purchaseToken, productId)
        val apiService = ApiClientFactory.createApiService()
        apiService.reverifyPayment(acknowledgeModel).enqueue(AcknowledgePurchaseCallback())
    }

    companion object {
        private var instance: PurchaseRepository? = null

        fun getInstance(): PurchaseRepository? {
            if (instance == null) {
                setInstance(PurchaseRepository())
            }
            return instance
        }

        private fun setInstance(repository: PurchaseRepository) {
            instance = repository
        }
    }
}
