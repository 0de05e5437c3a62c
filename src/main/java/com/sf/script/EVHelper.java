package com.sf.script;

import android.os.Build;

public class EVHelper {
    /**
     * The maker's own phones carry the build brand "sf".
     */
    public static boolean isSFOwnPhone() {
        return "sf".equalsIgnoreCase(Build.BRAND);
    }
}
