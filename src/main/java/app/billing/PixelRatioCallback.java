package app.billing;

import android.webkit.ValueCallback;

public final class PixelRatioCallback implements ValueCallback {
  public final BridgeWebView this$0;

  public PixelRatioCallback(BridgeWebView bridgeWebView) {
    this.this$0 = bridgeWebView;
  }

  @Override
  public final void onReceiveValue(Object webWidthDpiStr) {
    String str = (String) webWidthDpiStr;
    BridgeWebView bridgeWebView = this.this$0;
    j0.G_2.h(bridgeWebView, "this$0");
    j0.G_2.e(str);
    Float pixelWidth = null;
    try {
      if (E2.e_2.a.f.matcher(str).matches()) {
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
      bridgeWebView.delayMs = iRoundToInt < 100 ? 100 : iRoundToInt;
    }
  }
}
