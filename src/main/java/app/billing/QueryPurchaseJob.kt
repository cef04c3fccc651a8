/*
 * Sends purchase data to the web view: the purchase found for the token if there is one, otherwise
 * all queried purchases, with no call when that list is null or empty.
 */
package app.billing

/**
 * 결제 정보에 대한 데이터 조회 명령 클래스입니다.
 *
 */
class QueryPurchaseJob(private val bridge: NativeJsApi, private val purchaseToken: String) {

    @Suppress("unused")
    suspend operator fun invoke() {
        val api = bridge.callbacks
        val consumablePurchase = api?.findPurchaseId(purchaseToken)
        if(consumablePurchase == null) {
            val purchases = bridge.callbacks?.queryAllPurchases()
            if(purchases != null && !purchases.isEmpty()) {
                bridge.webView.handlePurchases(purchases)
            }
        } else {
            bridge.webView.handlePurchases(listOf(consumablePurchase))
        }
    }
}
