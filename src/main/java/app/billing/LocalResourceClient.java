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

public final class LocalResourceClient extends WebViewClient {
  public final y2.k_2 $loadState;
  public final BridgeWebView this$0;
  public final x2.l_2 val$errorHandler;
  public final x2.a_2 val$pageLoadListener;

  public LocalResourceClient(BridgeWebView bridgeWebView, y2.k_2 loadState, PageLoadedCallback listener, RequestErrorHandler callback) {
    this.this$0 = bridgeWebView;
    this.$loadState = loadState;
    this.val$pageLoadListener = listener;
    this.val$errorHandler = callback;
  }

  @Override
  public final void onPageFinished(WebView webView, String url) {
    super.onPageFinished(webView, url);
    if (this.$loadState.f) {
      return;
    }
    this.$loadState.f = true;
    x2.a_2 listener = this.val$pageLoadListener;
    if (listener != null) {
      listener.a();
    }
    BridgeWebView bridgeWebView = this.this$0;
    bridgeWebView.getJsApi().evaluateJs("window.devicePixelRatio * window.innerWidth", new PixelRatioCallback(bridgeWebView));
  }

  @Override
  public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
    j0.G_2.h(webView, "view");
    j0.G_2.h(webResourceRequest, "request");
    j0.G_2.h(webResourceError, "error");
    this.val$errorHandler.i(webResourceRequest);
  }

  @Override
  public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
    j0.G_2.h(webView, "view");
    j0.G_2.h(webResourceRequest, "request");
    j0.G_2.h(webResourceResponse, "errorResponse");
    this.val$errorHandler.i(webResourceRequest);
  }

  @Override
  public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
    j0.G_2.h(webView, "view");
    j0.G_2.h(webResourceRequest, "request");
    // CORS preflight requests are answered locally.
    if ("OPTIONS".equals(webResourceRequest.getMethod()) || "options".equals(webResourceRequest.getMethod())) {
      Date date = new Date();
      return new WebResourceResponse("text/plain", "UTF-8", 200, "OK", o2.r_2.H(new n2.b_2("Connection", "close"), new n2.b_2("Content-Type", "text/plain"), new n2.b_2("Date", ResourceFactory.dateFormat.format(date) + " GMT"), new n2.b_2("Access-Control-Allow-Origin", "*"), new n2.b_2("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS"), new n2.b_2("Access-Control-Max-Age", "86400"), new n2.b_2("Access-Control-Allow-Credentials", "true"), new n2.b_2("Access-Control-Allow-Headers", "accept, authorization, Content-Type"), new n2.b_2("Via", "1.1 vegur")), null);
    }
    String path = webResourceRequest.getUrl().getPath();
    String query = webResourceRequest.getUrl().getQuery();
    WebResourceResponse webResourceResponse = null;
    BridgeWebView bridgeWebView = this.this$0;
    if (path == null || !E2.j_2.W(path, bridgeWebView.nativeFilesDir)) {
      if (path == null || !E2.j_2.W(path, bridgeWebView.nativeThumbsDir)) {
        if (path != null && E2.j_2.W(path, "/204daf0e-64bf-4786-b8f8-8e434613ee5f/")) {
          try {
            InputStream rawStream = bridgeWebView.getContext().getResources().openRawResource(R.raw.dummy_sound);
            j0.G_2.g(rawStream, "openRawResource(...)");
            return new WebResourceResponse("video/mp4", null, 200, "OK", ResourceFactory.responseHeaders(), rawStream);
          } catch (Throwable error) {
            Srashes.u(error);
          }
        } else {
          WebResourceResponse webResourceResponseShouldInterceptRequest = super.shouldInterceptRequest(webView, webResourceRequest);
          return webResourceResponseShouldInterceptRequest;
        }
      } else {
        String thumbPath = path.substring(bridgeWebView.nativeThumbsDir.length());
        j0.G_2.g(thumbPath, "this as java.lang.String).substring(startIndex)");
        if (E2.j_2.I(thumbPath, ".jpg", true)
            || E2.j_2.I(thumbPath, ".jpeg", true)
            || E2.j_2.I(thumbPath, ".png", true)
            || E2.j_2.I(thumbPath, ".gif", true)
            || E2.j_2.I(thumbPath, ".webp", true)
            || E2.j_2.I(thumbPath, ".heic", true)
            || E2.j_2.I(thumbPath, ".heif", true)) {
          if (E2.j_2.W(thumbPath, "content:")) {
            Uri uri = Uri.parse(Uri.decode(E2.j_2.Z(thumbPath, '.')));
            j0.G_2.e(uri);
            try {
              Uri contentUri = uri.buildUpon().clearQuery().build();
              j0.G_2.e(contentUri);
              String mimeType = ((ActivityContextSource) bridgeWebView.resolver).getMimeType(contentUri);
              Context context = (Context) ((ActivityContextSource) bridgeWebView.resolver).contextRef.get();
              ContentResolver contentResolver = context != null ? context.getContentResolver() : null;
              InputStream stream = contentResolver != null ? contentResolver.openInputStream(contentUri) : null;
              if (stream != null) {
                return ResourceFactory.createResponse(stream, mimeType, bridgeWebView.delayMs, bridgeWebView.delayMs);
              }
            } catch (Throwable error) {
              Srashes.u(error);
            }
          } else {
            String decodedPath = Uri.decode(thumbPath);
            j0.G_2.e(decodedPath);
            String mimeType = FileHelpers.guessMimeType(decodedPath);
            if (mimeType != null) {
              try {
                FileInputStream fileInputStream = new FileInputStream(decodedPath);
                return ResourceFactory.createResponse(fileInputStream, mimeType, bridgeWebView.delayMs, bridgeWebView.delayMs);
              } catch (Throwable error) {
                Srashes.u(error);
              }
            }
          }
        }
      }
    } else {
      String filePath = path.substring(bridgeWebView.nativeFilesDir.length());
      j0.G_2.g(filePath, "this as java.lang.String).substring(startIndex)");
      if (E2.j_2.W(filePath, "content:")) {
        if (query != null) {
          filePath = E2.j_2.Z(filePath, '/') + "?" + query;
        } else {
          filePath = E2.j_2.Z(filePath, '/');
        }
        Uri uri = Uri.parse(filePath);
        j0.G_2.e(uri);
        try {
          webResourceResponse = ResourceFactory.createContentResponse(bridgeWebView.resolver, uri);
        } catch (Throwable error) {
          Srashes.u(error);
        }
      } else {
        String decodedPath = Uri.decode(filePath);
        j0.G_2.e(decodedPath);
        String mimeType = FileHelpers.guessMimeType(decodedPath);
        if (mimeType != null) {
          try {
            FileInputStream fileInputStream = new FileInputStream(decodedPath);
            byte[] bytes;
            try {
              bytes = com.bumptech.glide.f_2.t(fileInputStream);
            } catch (Throwable readError) {
              FileHelpers.closeFinally(fileInputStream, readError);
              throw readError;
            }
            FileHelpers.closeFinally(fileInputStream, null);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            return ResourceFactory.createResponse(byteArrayInputStream, mimeType, 0, 0);
          } catch (Throwable error) {
            Srashes.u(error);
          }
        }
      }
    }
    return webResourceResponse;
  }
}
