package app.requests

import com.android.billingclient.api.Purchase
import kotlin.coroutines.Continuation

/** A launched purchase flow waiting for the purchases listener. */
class PendingRequest(val productId: String, val continuation: Continuation<Purchase?>)
