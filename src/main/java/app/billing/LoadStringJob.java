package app.billing;

import com.microsoft.appcenter.srashes.Srashes;

import files.FileHelpers;

import java.io.File;
import java.io.FileInputStream;

public final class LoadStringJob extends s2.g_2 implements x2.p_2 {
  public final NativeJsApi this$0;
  public final String $fileName;

  public LoadStringJob(NativeJsApi jsApi, String fileName, q2.e_2 completion) {
    super(2, completion);
    this.this$0 = jsApi;
    this.$fileName = fileName;
  }

  @Override
  public final q2.e_2 b(Object value, q2.e_2 completion) {
    return new LoadStringJob(this.this$0, this.$fileName, completion);
  }

  @Override
  public final Object h(Object scope, Object continuation) {
    return ((LoadStringJob) b((F2.t_2) scope, (q2.e_2) continuation)).f(n2.g_2.a);
  }

  @Override
  public final Object f(Object result) {
    String fileName = this.$fileName;
    NativeJsApi jsApi = this.this$0;
    k2.d_2.u(result);
    try {
      File file = new File(jsApi.storageDir, fileName);
      String quoteForJs;
      if (file.exists()) {
        FileInputStream stream = new FileInputStream(file);
        String content;
        try {
          content = new String(com.bumptech.glide.f_2.t(stream), E2.a_2.a);
        } catch (Throwable readError) {
          FileHelpers.closeFinally(stream, readError);
          throw readError;
        }
        FileHelpers.closeFinally(stream, null);
        quoteForJs = NativeJsApi.quoteForJs(jsApi, content);
      } else {
        quoteForJs = "null";
      }
      jsApi.evaluateJs("if (window.onStringLoaded) window.onStringLoaded('" + fileName + "', " + quoteForJs + ");", null);
      return n2.g_2.a;
    } catch (Throwable error) {
      Srashes.u(error);
      jsApi.evaluateJs("if (window.onStringLoaded) window.onStringLoaded('" + fileName + "', null);", null);
      throw rethrow(error);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
