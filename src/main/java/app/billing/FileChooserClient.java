/*
 * Connects the WebView's file-chooser request to the hosting activity. It keeps a single pending
 * result callback on the BridgeWebView, asks the activity to show its chooser, and drops that
 * callback again if no app can take the request.
 */
package app.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.visualwatermark.visualwatermark.MainActivity;
import com.visualwatermark.visualwatermark.R;

import lambdas.IndexedCallback;
import kotlin.jvm.internal.Intrinsics;

public final class FileChooserClient extends WebChromeClient {
  public final Activity $context;
  public final BridgeWebView this$0;

  public FileChooserClient(BridgeWebView bridgeWebView, Activity activity) {
    this.this$0 = bridgeWebView;
    this.$context = activity;
  }

  @Override
  public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
    Intrinsics.checkNotNullParameter(webView, "webView");
    Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
    Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
    // Only one chooser may be pending. An earlier callback is completed with null before it is
    // replaced, so the page-side input waiting on it is released.
    ValueCallback callback = this.this$0.filePathCallback;
    if (callback != null) {
      callback.onReceiveValue(null);
    }
    this.this$0.filePathCallback = filePathCallback;
    boolean handled = false;
    try {
      Context activityContext = (Context) ((ActivityContextSource) this.this$0.resolver).contextRef.get();
      // The chooser is shown only while the resolver's context is still alive and implements
      // IWebViewOwner. Otherwise nothing is shown, but true is still returned and the new callback
      // stays stored.
      if ((activityContext instanceof IWebViewOwner ? activityContext : null) != null) {
        ((MainActivity) activityContext).showFileChooser(new IndexedCallback(5, this.this$0), fileChooserParams.getMode() == 1);
      }
      handled = true;
    } catch (ActivityNotFoundException e) {
      // When no activity can handle the chooser intent, the error is shown through the JS API and
      // the stored callback is cleared. Then false is returned, so WebView treats the request as
      // unhandled.
      BridgeWebView bridgeWebView = this.this$0;
      NativeJsApi jsApi = bridgeWebView.getJsApi();
      String string = this.$context.getResources().getString(R.string.no_camera_apps);
      jsApi.showError(string, e);
      bridgeWebView.filePathCallback = null;
    }
    return handled;
  }
}
