package app.billing;

import com.microsoft.appcenter.srashes.Srashes;

import java.io.File;

public final class DeleteStringJob extends s2.g_2 implements x2.p_2 {
  public final String $fileName;
  public final NativeJsApi this$0;

  public DeleteStringJob(NativeJsApi jsApi, String fileName, q2.e_2 completion) {
    super(2, completion);
    this.this$0 = jsApi;
    this.$fileName = fileName;
  }

  @Override
  public final q2.e_2 b(Object value, q2.e_2 completion) {
    return new DeleteStringJob(this.this$0, this.$fileName, completion);
  }

  @Override
  public final Object h(Object scope, Object continuation) {
    return ((DeleteStringJob) b((F2.t_2) scope, (q2.e_2) continuation)).f(n2.g_2.a);
  }

  @Override
  public final Object f(Object result) {
    String fileName = this.$fileName;
    NativeJsApi jsApi = this.this$0;
    k2.d_2.u(result);
    try {
      File file = new File(jsApi.storageDir, fileName);
      if (file.exists()) {
        file.delete();
      }
      jsApi.evaluateJs("if (window.onStringDeleted) window.onStringDeleted('" + fileName + "', null);", null);
      return n2.g_2.a;
    } catch (Throwable error) {
      Srashes.u(error);
      jsApi.evaluateJs("if (window.onStringDeleted) window.onStringDeleted('" + fileName + "', " + NativeJsApi.quoteForJs(jsApi, error.getMessage()) + ");", null);
      throw error;
    }
  }
}
