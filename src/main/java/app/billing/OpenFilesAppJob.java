package app.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import files.FileHelpers;

import java.io.File;

public final class OpenFilesAppJob extends s2.g_2 implements x2.p_2 {
  public final Context $context;
  public final NativeJsApi this$0;

  public OpenFilesAppJob(Context context, NativeJsApi jsApi, q2.e_2 completion) {
    super(2, completion);
    this.$context = context;
    this.this$0 = jsApi;
  }

  @Override
  public final q2.e_2 b(Object value, q2.e_2 completion) {
    return new OpenFilesAppJob(this.$context, this.this$0, completion);
  }

  @Override
  public final Object h(Object scope, Object continuation) {
    return ((OpenFilesAppJob) b((F2.t_2) scope, (q2.e_2) continuation)).f(n2.g_2.a);
  }

  @Override
  public final Object f(Object result) {
    NativeJsApi jsApi = this.this$0;
    k2.d_2.u(result);
    try {
      Context context;
      File realPath = FileHelpers.getOutputDir();
      if (realPath != null && (context = this.$context) != null) {
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", realPath);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(268435457);
        intent.setDataAndType(uri, "vnd.android.document/directory");
        context.startActivity(intent);
      }
    } catch (Throwable error) {
      jsApi.showError("We weren't able to open the Files app. Please open it manually.", error);
    }
    return n2.g_2.a;
  }
}
