package app.billing;

import com.microsoft.appcenter.srashes.Srashes;

public final class LoadStringKeysJob extends s2.g_2 implements x2.p_2 {
  public final NativeJsApi this$0;

  public LoadStringKeysJob(NativeJsApi nativeJsApi, q2.e_2 completion) {
    super(2, completion);
    this.this$0 = nativeJsApi;
  }

  @Override
  public final q2.e_2 b(Object value, q2.e_2 completion) {
    return new LoadStringKeysJob(this.this$0, completion);
  }

  @Override
  public final Object h(Object scope, Object continuation) {
    return ((LoadStringKeysJob) b((F2.t_2) scope, (q2.e_2) continuation)).f(n2.g_2.a);
  }

  @Override
  public final Object f(Object result) {
    NativeJsApi jsApi = this.this$0;
    k2.d_2.u(result);
    try {
      String[] list = jsApi.storageDir.list();
      jsApi.evaluateJs("if (window.onStringKeysLoaded) window.onStringKeysLoaded(" + ((list == null || !(list.length != 0)) ? "[]" : o2.h_2.D(list, "\", \"", "[\"", "\"]", 56)) + ", null)", null);
      return n2.g_2.a;
    } catch (Throwable error) {
      Srashes.u(error);
      jsApi.evaluateJs("if (window.onStringKeysLoaded) window.onStringKeysLoaded([], " + NativeJsApi.quoteForJs(jsApi, error.getMessage()) + ")", null);
      throw error;
    }
  }
}
