// Stand-in for the PPC component that the shell starts with the X5 core: it keeps its state and logs.
package com.android.col.pp;

import android.content.Context;
import android.util.Log;

public class PPC {
    public static boolean started;

    public static void init(Context context) {
        started = true;
        Log.d("PPC", "init");
    }
}
