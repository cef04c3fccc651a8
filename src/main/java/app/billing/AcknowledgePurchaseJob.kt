/*
 * Acknowledges the purchase matching a token and reports true or false to the web page through
 * window.onPurchaseAcknowledged. The lookup, the state checks and the billing call all go through
 * bridge.callbacks. The billing listener is bridged to a coroutine, so invoke returns only after
 * the billing reply.
 */
package app.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.Purchase
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 결제 승인 명령 클래스입니다.
 *
 */
class AcknowledgePurchaseJob(
    private val bridge: NativeJsApi,
    private val purchaseToken: String
) {

    @Suppress("unused")
    suspend operator fun invoke() {
        val api = bridge.callbacks
        val consumablePurchase = api?.findPurchaseId(purchaseToken)

        // If no purchase matches the token, or callbacks is null, the job reports false without
        // calling the billing client.
        if(consumablePurchase == null) {
            bridge.evaluateJs("window.onPurchaseAcknowledged(false)", null)
            return
        }
        // Callbacks is read again here; if it is null now, result is null and the page receives
        // onPurchaseAcknowledged(null).
        val result = bridge.callbacks?.run{
            if(consumablePurchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if(consumablePurchase.isAcknowledged) {
                    true // 이미 acknowledged 상태인 경우 true
                } else {  // If Not Acknowledged
                    // Suspends until the listener fires: response code OK resumes with true, and
                    // any other code resumes with false.
                    suspendCoroutine<Boolean> { continuation ->
                        val result = AcknowledgePurchaseResponseListener { billingResult ->
                            continuation.resume(billingResult.responseCode == OK)
                        }

                        val token: String = consumablePurchase.purchaseToken
                            ?: throw java.lang.IllegalArgumentException("Purchase token must be set")

                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().run {
                            setPurchaseToken(token).build()
                        }
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, result)
                    }

                }
            } else false
        }
        bridge.evaluateJs("window.onPurchaseAcknowledged($result)", null)
    }
}
