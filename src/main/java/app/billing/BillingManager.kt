/*
 * Turns Play Billing's callback API into suspend functions: each query resumes a coroutine from
 * its async callback, and connect starts the client before queries and launches. launchBillingFlow
 * finds a product in the cache or by query, opens the purchase screen, then parks a PendingRequest
 * in a shared synchronized list. The client's purchases listener later resumes that request with
 * the matching Purchase, or with null on any non-OK result. queryProductDetails fills the cache
 * that launchBillingFlow searches first.
 */
package app.billing

import app.requests.PendingRequest
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.visualwatermark.visualwatermark.MainActivity
import java.util.Collections
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Wraps the Play Billing client in suspend functions.
 * A launched purchase flow waits in [pendingRequests] until the purchases listener completes it.
 */
class BillingManager(private val activity: MainActivity) {
    
    // Cached products (thread-safe)
    private val products = Collections.synchronizedList(mutableListOf<ProductDetails>())
    /**
     * Coroutines waiting in launchBillingFlow; only the purchases listener below removes and
     * resumes entries.
     */
    private val pendingRequests = Collections.synchronizedList(mutableListOf<PendingRequest>())
    val billingClient = BillingClient.newBuilder(activity)
        .setListener { billingResult, purchaseList ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    purchaseList?.forEach { purchase ->
                        val completed = pendingRequests.filter { it.productId in purchase.products }
                        // Removal happens before resuming, so a resumed caller never finds its own
                        // request still listed.
                        pendingRequests.removeAll(completed)
                        completed.forEach { req -> req.continuation.resume(purchase) }
                    }
                }
                else -> {
                    // The list is copied and cleared before any resume, so each waiting launch
                    // gets null exactly once and none remains after a failed or cancelled flow.
                    val failed = pendingRequests.toList()
                    pendingRequests.clear()
                    failed.forEach { req -> req.continuation.resume(null) }
                }
            }
        }
        .enablePendingPurchases()
        .build()

    suspend fun connect(): Boolean = when {
        billingClient.connectionState == 2 -> true // Already connected
        billingClient.connectionState == 1 -> true // Already connecting
        else -> suspendCoroutine { cont ->
            // Keeps the continuation from being resumed twice
            var resumed = false
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (resumed) return
                    resumed = true
                    cont.resume(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                }

                override fun onBillingServiceDisconnected() {
                    if (resumed) return
                    resumed = true
                    cont.resume(false)
                }
            })
        }
    }

    /**
     * Compares the string with both the order id and the purchase token across in-app and
     * subscription purchases, returning the first match or null.
     */
    suspend fun findPurchaseId(token: String): Purchase? {
        return queryAllPurchases().firstOrNull { purchase ->
            purchase.orderId == token || purchase.purchaseToken == token
        }
    }

    suspend fun launchBillingFlow(productId: String): Purchase? {
        if (!connect()) return null
        
        // On a cache miss the id is tried as an in-app product, then as a subscription, and
        // exactly one result is required, so a query returning zero or two details ends in null.
        val product = products.firstOrNull { it.productId == productId } ?: run {
            val inApp = queryProductDetails(listOf(productId), BillingClient.ProductType.INAPP)
            if (inApp.size == 1) return@run inApp[0]
            val subs = queryProductDetails(listOf(productId), BillingClient.ProductType.SUBS)
            if (subs.size != 1) return null
            subs[0]
        }
        
        // Build flow params
        val params = product.run {
            if (productType == BillingClient.ProductType.INAPP) {
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(this).build()
            } else {
                // Subscriptions need an offer token; the first listed offer is used, and a product
                // without an offer list returns null.
                val offerDetails = subscriptionOfferDetails ?: return null
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(this)
                    .setOfferToken(offerDetails[0].offerToken)
                    .build()
            }
        }

        val result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
        // If the flow did not start, no request is registered and nothing waits on the listener.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return null
        // Store pending request - result handled in the purchases listener above
        return suspendCoroutine { cont -> pendingRequests.add(PendingRequest(productId, cont)) }
    }

    suspend fun queryProductDetails(products: List<String>, type: String): List<ProductDetails> {
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            products.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
            }
        ).build()
        // Each returned list is appended to the product cache that launchBillingFlow searches
        // before querying.
        return suspendCoroutine { cont ->
            billingClient.queryProductDetailsAsync(params) { _, productDetailsList ->
                this.products.addAll(productDetailsList)
                cont.resume(productDetailsList)
            }
        }
    }

    suspend fun queryPurchases(type: String): List<Purchase>? {
        // Null means the connection failed, which callers can tell apart from an empty purchase
        // list.
        if (!connect()) return null
        return suspendCoroutine { cont ->
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { _, purchases ->
                cont.resume(purchases)
            }
        }
    }
    
    /**
     * In-app purchases come first, then subscriptions; a type whose query returns null adds
     * nothing, so the result is an empty list rather than null when both fail.
     */
    suspend fun queryAllPurchases(): List<Purchase> = ArrayList<Purchase>().apply {
        queryPurchases(BillingClient.ProductType.INAPP)?.let { addAll(it) }
        queryPurchases(BillingClient.ProductType.SUBS)?.let { addAll(it) }
    }
}
