/*
 * Queries product details for the same ids, once as one-time products and once as subscriptions.
 * It builds a JavaScript array of {id, price} objects from their formatted prices and passes it to
 * window.onGetLocalPrices. When callbacks is null both lists are empty, so the page receives an
 * empty array.
 */
package app.billing

import com.android.billingclient.api.ProductDetails

/**
 * 현지화 한 가격 입력을 요청하는 명령 클래스입니다.
 *
 */
class LocalPricesJob(
    private val bridge: NativeJsApi,
    private val productIds: Array<String>
) {
    @Suppress("unused")
    suspend operator fun invoke() {
        val skuDetailList: List<ProductDetails> =
            bridge.callbacks?.queryProductDetails(productIds.asList(), "inapp") ?: emptyList()
        val subsDetailList: List<ProductDetails> =
            bridge.callbacks?.queryProductDetails(productIds.asList(), "subs") ?: emptyList()

        with(StringBuilder("window.onGetLocalPrices([")) {
            for (skuDetail in skuDetailList) {
                val oneTimePurchaseOfferDetails = skuDetail.oneTimePurchaseOfferDetails
                if(oneTimePurchaseOfferDetails != null) {
                    // Products without one-time offer details are skipped; every entry keeps a
                    // trailing comma, so the result looks like [{id:'a',price:'$1'},].
                    append("{id:'${skuDetail.productId}',price:'${oneTimePurchaseOfferDetails.formattedPrice}'},")
                }

            }
            for (subsDetail in subsDetailList) {
                val subscriptionOfferDetails = subsDetail.subscriptionOfferDetails
                if(subscriptionOfferDetails != null) {
                    if(subscriptionOfferDetails.size > 0) {
                        // The first pricing phase of the first offer is the price shown; any later
                        // offers or phases are ignored.
                        val pricingPhase = subscriptionOfferDetails[0].pricingPhases.pricingPhaseList[0]
                        append("{id:'${subsDetail.productId}',price:'${pricingPhase.formattedPrice}'},")
                    }
                }
            }
            append("])")
            bridge.evaluateJs(this.toString(),null)
        }
    }
}
