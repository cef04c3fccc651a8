/*
 * Receives the result of the page-width script and stores a thumbnail edge length on the
 * BridgeWebView. A result that does not parse as a float leaves thumbSize unchanged.
 */
package app.billing;

import android.webkit.ValueCallback;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PixelRatioCallback implements ValueCallback {
  public final BridgeWebView this$0;

  public PixelRatioCallback(BridgeWebView bridgeWebView) {
    this.this$0 = bridgeWebView;
  }

  @Override
  public final void onReceiveValue(Object webWidthDpiStr) {
    String str = (String) webWidthDpiStr;
    BridgeWebView bridgeWebView = this.this$0;
    Intrinsics.checkNotNullParameter(bridgeWebView, "this$0");
    Intrinsics.checkNotNull(str);
    Float pixelWidth = null;
    try {
      // The script result arrives as a string. Only a value that toFloatOrNull accepts is parsed,
      // so non-numeric text leaves pixelWidth null.
      if (StringsKt.toFloatOrNull(str) != null) {
        pixelWidth = Float.parseFloat(str);
      }
    } catch (NumberFormatException ignored) {
    }
    if (pixelWidth != null) {
      // A third of the page width in device pixels, never below 100.
      float size = pixelWidth / 3 - 1;
      if (Float.isNaN(size)) {
        throw new IllegalArgumentException("Cannot round NaN value.");
      }
      int iRoundToInt = Math.round(size);
      bridgeWebView.thumbSize = iRoundToInt < 100 ? 100 : iRoundToInt;
    }
  }
}
