package app.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class OpenUrlJob extends s2.g_2 implements x2.p_2 {
  public final String $url;
  public final NativeJsApi this$0;

  public OpenUrlJob(NativeJsApi jsApi, String url, q2.e_2 completion) {
    super(2, completion);
    this.$url = url;
    this.this$0 = jsApi;
  }

  @Override
  public final q2.e_2 b(Object value, q2.e_2 completion) {
    String url = this.$url;
    return new OpenUrlJob(this.this$0, url, completion);
  }

  @Override
  public final Object h(Object scope, Object continuation) {
    return ((OpenUrlJob) b((F2.t_2) scope, (q2.e_2) continuation)).f(n2.g_2.a);
  }

  @Override
  public final Object f(Object result) {
    NativeJsApi jsApi = this.this$0;
    String url = this.$url;
    k2.d_2.u(result);
    try {
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(Uri.parse(url));
      if (E2.j_2.W(url, "content:")) {
        intent.addFlags(1);
      }
      Context context = jsApi.getContext();
      if (context != null) {
        context.startActivity(intent);
      }
    } catch (Throwable error) {
      jsApi.showError("Unfortunately, we weren't able to open the url '" + url + "'.", error);
    }
    return n2.g_2.a;
  }
}
