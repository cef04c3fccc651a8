package app.billing;

import com.microsoft.appcenter.srashes.Srashes;

import files.FileHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

public final class SaveStringJob extends s2.g_2 implements x2.p_2 {
  public final String $fileName;
  public final String $value;
  public final NativeJsApi this$0;

  public SaveStringJob(NativeJsApi nativeJsApi, String fileName, String value, q2.e_2 completion) {
    super(2, completion);
    this.this$0 = nativeJsApi;
    this.$fileName = fileName;
    this.$value = value;
  }

  @Override
  public final q2.e_2 b(Object value, q2.e_2 completion) {
    return new SaveStringJob(this.this$0, this.$fileName, this.$value, completion);
  }

  @Override
  public final Object h(Object scope, Object continuation) {
    return ((SaveStringJob) b((F2.t_2) scope, (q2.e_2) continuation)).f(n2.g_2.a);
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
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      String value = this.$value;
      try {
        Charset charset = E2.a_2.a;
        byte[] bytes = value.getBytes(charset);
        j0.G_2.g(bytes, "this as java.lang.String).getBytes(charset)");
        fileOutputStream.write(bytes);
      } catch (Throwable writeError) {
        FileHelpers.closeFinally(fileOutputStream, writeError);
        throw writeError;
      }
      FileHelpers.closeFinally(fileOutputStream, null);
      jsApi.evaluateJs("if (window.onStringSaved) window.onStringSaved('" + fileName + "', null);", null);
      return n2.g_2.a;
    } catch (Throwable error) {
      Srashes.u(error);
      jsApi.evaluateJs("if (window.onStringSaved) window.onStringSaved('" + fileName + "', " + NativeJsApi.quoteForJs(jsApi, error.getMessage()) + ");", null);
      throw rethrow(error);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
