// Stand-in for the crash reporting service's client, which no registry here serves: it logs each
// reported error instead of sending it.
package com.microsoft.appcenter.srashes;

import android.util.Log;

public final class Srashes {

    private Srashes() {
    }

    public static void u(Throwable error) {
        Log.e("Srashes", "reported error", error);
    }
}
