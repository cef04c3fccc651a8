package app.billing;

import android.content.Context;
import android.content.Intent;

public final class OpenPhotosAppJob extends s2.g_2 implements x2.p_2 {
  public final NativeJsApi this$0;

  public OpenPhotosAppJob(NativeJsApi nativeJsApi, q2.e_2 completion) {
    super(2, completion);
    this.this$0 = nativeJsApi;
  }

  @Override
  public final q2.e_2 b(Object value, q2.e_2 completion) {
    return new OpenPhotosAppJob(this.this$0, completion);
  }

  @Override
  public final Object h(Object scope, Object continuation) {
    return ((OpenPhotosAppJob) b((F2.t_2) scope, (q2.e_2) continuation)).f(n2.g_2.a);
  }

  @Override
  public final Object f(Object result) {
    NativeJsApi jsApi = this.this$0;
    k2.d_2.u(result);
    try {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      intent.setType("image/*");
      intent.setFlags(268435456);
      Context context = jsApi.getContext();
      if (context != null) {
        context.startActivity(intent);
      }
    } catch (Throwable error) {
      jsApi.showError("We weren't able to open the gallery app. Please open it manually.", error);
    }
    return n2.g_2.a;
  }
}
