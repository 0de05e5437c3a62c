// Stand-in for the proxy service that cmd.open.proxy / cmd.close.proxy start and stop: it keeps
// its state and logs.
package com.facebook.kernel.service.intenel.work.gaga;

import android.content.Context;
import android.util.Log;

public class A {
    private static A instance;
    public boolean running;

    public static synchronized A getInstance(Context context) {
        if (instance == null) instance = new A();
        return instance;
    }

    public void init(Context context) {
        running = true;
        Log.d("A", "proxy started");
    }

    public void destroy() {
        running = false;
        Log.d("A", "proxy stopped");
    }
}
