package handlers

import android.webkit.WebResourceRequest
import com.microsoft.appcenter.srashes.Srashes

/** Reports a request of the page that failed. */
class RequestErrorHandler : (WebResourceRequest) -> Unit {
    /**
     * The message carries the method and URL, so failed requests can be told apart.
     */
    override fun invoke(request: WebResourceRequest) {
        Srashes.u(Exception("Request failed: ${request.method} ${request.url}"))
    }
}
