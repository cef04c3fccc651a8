/*
 * Serves special URL paths from the device instead of the network, and reacts to the first page
 * load. shouldInterceptRequest answers CORS preflight requests itself and serves three things:
 * files or content URIs under nativeFilesDir, images sized by thumbSize under nativeThumbsDir, and
 * a raw sound resource under one fixed prefix. Every other request goes to the default
 * WebViewClient behaviour. Network and HTTP errors pass the request to the supplied error handler.
 * The first onPageFinished measures the page width, which PixelRatioCallback turns into thumbSize.
 */
package app.billing;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.microsoft.appcenter.srashes.Srashes;
import com.visualwatermark.visualwatermark.R;

import files.FileHelpers;
import handlers.RequestErrorHandler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import flags.CompletionFlag;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LocalResourceClient extends WebViewClient {
  /**
   * Shared completion flag. Once it is set, later onPageFinished calls return early, so the
   * listener and the width measurement run at most once for each flag.
   */
  public final CompletionFlag $loadState;
  public final BridgeWebView this$0;
  public final Function1 val$errorHandler;
  public final Function0 val$pageLoadListener;

  public LocalResourceClient(BridgeWebView bridgeWebView, CompletionFlag loadState, PageLoadedCallback listener, RequestErrorHandler callback) {
    this.this$0 = bridgeWebView;
    this.$loadState = loadState;
    this.val$pageLoadListener = listener;
    this.val$errorHandler = callback;
  }

  @Override
  public final void onPageFinished(WebView webView, String url) {
    super.onPageFinished(webView, url);
    if (this.$loadState.isComplete) {
      return;
    }
    // The flag is set before the listener runs, so a finish event raised during or after the
    // listener returns early.
    this.$loadState.isComplete = true;
    Function0 listener = this.val$pageLoadListener;
    if (listener != null) {
      listener.invoke();
    }
    BridgeWebView bridgeWebView = this.this$0;
    // The script gives the page width in device pixels. PixelRatioCallback stores a value derived
    // from it in thumbSize, which the thumbnail branch below uses.
    bridgeWebView.getJsApi().evaluateJs("window.devicePixelRatio * window.innerWidth", new PixelRatioCallback(bridgeWebView));
  }

  @Override
  public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
    Intrinsics.checkNotNullParameter(webView, "view");
    Intrinsics.checkNotNullParameter(webResourceRequest, "request");
    Intrinsics.checkNotNullParameter(webResourceError, "error");
    this.val$errorHandler.invoke(webResourceRequest);
  }

  @Override
  public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
    Intrinsics.checkNotNullParameter(webView, "view");
    Intrinsics.checkNotNullParameter(webResourceRequest, "request");
    Intrinsics.checkNotNullParameter(webResourceResponse, "errorResponse");
    this.val$errorHandler.invoke(webResourceRequest);
  }

  @Override
  public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
    Intrinsics.checkNotNullParameter(webView, "view");
    Intrinsics.checkNotNullParameter(webResourceRequest, "request");
    // CORS preflight requests are answered locally.
    if ("OPTIONS".equals(webResourceRequest.getMethod()) || "options".equals(webResourceRequest.getMethod())) {
      Date date = new Date();
      // Every preflight, whatever its path, gets the same 200 reply with permissive CORS headers
      // and no body. The Date header is the current time formatted by ResourceFactory.dateFormat
      // with " GMT" appended. Only the all-uppercase and all-lowercase method spellings match
      // here.
      return new WebResourceResponse("text/plain", "UTF-8", 200, "OK", MapsKt.mapOf(new Pair("Connection", "close"), new Pair("Content-Type", "text/plain"), new Pair("Date", ResourceFactory.dateFormat.format(date) + " GMT"), new Pair("Access-Control-Allow-Origin", "*"), new Pair("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS"), new Pair("Access-Control-Max-Age", "86400"), new Pair("Access-Control-Allow-Credentials", "true"), new Pair("Access-Control-Allow-Headers", "accept, authorization, Content-Type"), new Pair("Via", "1.1 vegur")), null);
    }
    String path = webResourceRequest.getUrl().getPath();
    String query = webResourceRequest.getUrl().getQuery();
    WebResourceResponse webResourceResponse = null;
    BridgeWebView bridgeWebView = this.this$0;
    // The prefixes are tested in order: the files prefix first, then the thumbnails prefix, then
    // the fixed raw-resource prefix. A path matching none of them goes to the superclass method,
    // whose default returns null and leaves the load to WebView.
    if (path == null || !path.startsWith(bridgeWebView.nativeFilesDir)) {
      if (path == null || !path.startsWith(bridgeWebView.nativeThumbsDir)) {
        if (path != null && path.startsWith("/204daf0e-64bf-4786-b8f8-8e434613ee5f/")) {
          try {
            // The raw resource is returned as video/mp4 with the shared response headers, whatever
            // follows the prefix. If opening it throws, the method ends with null.
            InputStream rawStream = bridgeWebView.getContext().getResources().openRawResource(R.raw.dummy_sound);
            Intrinsics.checkNotNullExpressionValue(rawStream, "openRawResource(...)");
            return new WebResourceResponse("video/mp4", null, 200, "OK", ResourceFactory.responseHeaders(), rawStream);
          } catch (Throwable error) {
            Srashes.u(error);
          }
        } else {
          WebResourceResponse webResourceResponseShouldInterceptRequest = super.shouldInterceptRequest(webView, webResourceRequest);
          return webResourceResponseShouldInterceptRequest;
        }
      } else {
        // What follows the prefix is the image location, either a content URI or a plain file
        // path, ending in an image extension.
        String thumbPath = path.substring(bridgeWebView.nativeThumbsDir.length());
        Intrinsics.checkNotNullExpressionValue(thumbPath, "this as java.lang.String).substring(startIndex)");
        // Only these extensions are served, matched case-insensitively. Any other thumbnail path
        // ends with null.
        if (StringsKt.endsWith(thumbPath, ".jpg", true)
            || StringsKt.endsWith(thumbPath, ".jpeg", true)
            || StringsKt.endsWith(thumbPath, ".png", true)
            || StringsKt.endsWith(thumbPath, ".gif", true)
            || StringsKt.endsWith(thumbPath, ".webp", true)
            || StringsKt.endsWith(thumbPath, ".heic", true)
            || StringsKt.endsWith(thumbPath, ".heif", true)) {
          if (thumbPath.startsWith("content:")) {
            Uri uri = Uri.parse(Uri.decode(StringsKt.substringBeforeLast(thumbPath, '.', thumbPath)));
            Intrinsics.checkNotNull(uri);
            try {
              // The query is cleared before the MIME lookup and the open. If the context is gone
              // or no stream opens, nothing is returned here and the method ends with null.
              Uri contentUri = uri.buildUpon().clearQuery().build();
              Intrinsics.checkNotNull(contentUri);
              String mimeType = ((ActivityContextSource) bridgeWebView.resolver).getMimeType(contentUri);
              Context context = (Context) ((ActivityContextSource) bridgeWebView.resolver).contextRef.get();
              ContentResolver contentResolver = context != null ? context.getContentResolver() : null;
              InputStream stream = contentResolver != null ? contentResolver.openInputStream(contentUri) : null;
              if (stream != null) {
                // thumbSize is passed as both size arguments, so it follows the last value
                // PixelRatioCallback stored.
                return ResourceFactory.createResponse(stream, mimeType, bridgeWebView.thumbSize, bridgeWebView.thumbSize);
              }
            } catch (Throwable error) {
              Srashes.u(error);
            }
          } else {
            String decodedPath = Uri.decode(thumbPath);
            Intrinsics.checkNotNull(decodedPath);
            // A plain path is served only when FileHelpers.guessMimeType recognises it. Otherwise,
            // or if opening the file throws, the result stays null.
            String mimeType = FileHelpers.guessMimeType(decodedPath);
            if (mimeType != null) {
              try {
                FileInputStream fileInputStream = new FileInputStream(decodedPath);
                return ResourceFactory.createResponse(fileInputStream, mimeType, bridgeWebView.thumbSize, bridgeWebView.thumbSize);
              } catch (Throwable error) {
                Srashes.u(error);
              }
            }
          }
        }
      }
    } else {
      String filePath = path.substring(bridgeWebView.nativeFilesDir.length());
      Intrinsics.checkNotNullExpressionValue(filePath, "this as java.lang.String).substring(startIndex)");
      if (filePath.startsWith("content:")) {
        if (query != null) {
          filePath = StringsKt.substringBeforeLast(filePath, '/', filePath) + "?" + query;
        } else {
          filePath = StringsKt.substringBeforeLast(filePath, '/', filePath);
        }
        Uri uri = Uri.parse(filePath);
        Intrinsics.checkNotNull(uri);
        try {
          // If createContentResponse throws, the error goes to Srashes.u and webResourceResponse
          // stays null.
          webResourceResponse = ResourceFactory.createContentResponse(bridgeWebView.resolver, uri);
        } catch (Throwable error) {
          Srashes.u(error);
        }
      } else {
        String decodedPath = Uri.decode(filePath);
        Intrinsics.checkNotNull(decodedPath);
        String mimeType = FileHelpers.guessMimeType(decodedPath);
        if (mimeType != null) {
          try {
            FileInputStream fileInputStream = new FileInputStream(decodedPath);
            byte[] bytes;
            try {
              // Plain files are read fully into memory, and the stream is closed before the
              // response is built. On a read failure, the stream is closed with the error and the
              // error is rethrown to the catch below.
              bytes = ByteStreamsKt.readBytes(fileInputStream);
            } catch (Throwable readError) {
              FileHelpers.closeFinally(fileInputStream, readError);
              throw readError;
            }
            FileHelpers.closeFinally(fileInputStream, null);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            // Unlike the thumbnail branch, 0 and 0 are passed as the size arguments instead of
            // thumbSize.
            return ResourceFactory.createResponse(byteArrayInputStream, mimeType, 0, 0);
          } catch (Throwable error) {
            Srashes.u(error);
          }
        }
      }
    }
    // A null here means a matched branch could not serve the request, and WebView loads the URL
    // itself.
    return webResourceResponse;
  }
}
