// Stand-in for the Umeng push SDK (a push service): on app start it registers the device under a
// new id, which it keeps.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private String registrationId = "";

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void onAppStart() {
        if (registrationId.isEmpty()) registrationId = UUID.randomUUID().toString().replace("-", "");
        Log.d("PushAgent", "onAppStart " + registrationId);
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
