/*
 * Runs the app where the billing library finds no store. It checks what reaches the page for each
 * JavaScript billing call. Purchases handed straight to the web view are turned into one script
 * that lists their details.
 */
package app

import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Google Play's billing service is not here: the library answers as a store where nothing is bought. */
class BillingTest : AppTest() {
    @Test
    fun purchaseIsRefusedWithoutTheStoreAndNothingWaits() {
        launch()
        api.purchaseApp("some.product")
        settle()
        // With no store a purchase request produces no script, and no coroutine of the activity is
        // left waiting.
        assertTrue(scripts().isEmpty())
        assertFalse(activity.lifecycleScope.coroutineContext[Job]!!.children.any { it.isActive })
    }

    @Test
    fun acknowledgingAnUnknownPurchaseAnswersFalse() {
        launch()
        api.acknowledgePurchase("some-token")
        settle()
        // An unknown token is answered through a single script call with false.
        assertEquals(listOf("window.onPurchaseAcknowledged(false)"), scripts())
    }

    @Test
    fun noLocalPricesWithoutTheStore() {
        launch()
        api.getLocalPrices(arrayOf("a", "b"))
        settle()
        // Asking for two product prices yields an empty array rather than no call.
        assertEquals(listOf("window.onGetLocalPrices([])"), scripts())
    }

    @Test
    fun pageLoadHandsNoPurchasesWhenNothingWasBought() {
        launch()
        pageLoaded()
        assertFalse(scripts().any { "processPendingPurchases" in it })
    }

    @Test
    fun purchasesReachThePageWithTheirDetails() {
        launch()
        val pending = Purchase("""{"orderId":"GPA.1","packageName":"com.example.shop","productIds":["pro","extra"],
            "purchaseTime":1700000000000,"purchaseState":4,"purchaseToken":"tok-1","quantity":2,"acknowledged":false}""", "sig")
        val bought = Purchase("""{"orderId":"GPA.2","packageName":"com.example.shop","productId":"pro",
            "purchaseTime":1700000000001,"purchaseState":0,"purchaseToken":"tok-2","acknowledged":true}""", "sig")
        // Worked example: purchaseState 4 becomes 2 and 0 becomes 1. A missing quantity becomes 1,
        // and a single productId becomes a one-item skus list. Each list is written with a
        // trailing comma.
        webView.handlePurchases(listOf(pending, bought))
        settle()
        val script = scripts().single()
        assertTrue(script.startsWith("(function() { const products = [" +
            "{purchaseState:2,acknowledged:false,quantity:2,purchaseTime:1700000000000,purchaseToken:'tok-1'," +
            "orderId:'GPA.1',skus:['pro','extra',],packageName:'com.example.shop'},\n" +
            "{purchaseState:1,acknowledged:true,quantity:1,purchaseTime:1700000000001,purchaseToken:'tok-2'," +
            "orderId:'GPA.2',skus:['pro',],packageName:'com.example.shop'},\n" +
            "]; if (window.processPendingPurchases) window.processPendingPurchases(products);"))
    }
}
