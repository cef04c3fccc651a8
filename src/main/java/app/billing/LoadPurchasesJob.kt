/*
 * Passes the purchases that queryAllPurchases returns to the activity's purchase handler, and does
 * nothing when that list is empty.
 */
package app.billing

import com.android.billingclient.api.Purchase
import com.visualwatermark.visualwatermark.MainActivity

/**
 * 결제 정보 로드 명령 클래스입니다.
 *
 */
class LoadPurchasesJob(private val activity: MainActivity) {
    @Suppress("unused")
    suspend operator fun invoke() {
        val purchases: List<Purchase> = (activity.billingManagerHolder.get() as BillingManager).queryAllPurchases()
        if (!purchases.isEmpty()) {
            activity.getPurchaseHandler().handlePurchases(purchases)
        }
    }
}
