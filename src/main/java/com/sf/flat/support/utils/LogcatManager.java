/*
 * Keeps at most one logcat process, started by startLogcat and ended by stopLogcat on the shared
 * instance. Both methods are synchronized on that instance, so a second start while one runs does
 * nothing, and a stop without a start does nothing.
 */
package com.sf.flat.support.utils;

import java.io.File;

/**
 * Writes the device log to a file under the app's files folder while capture is on.
 */
public class LogcatManager {
    private static final LogcatManager instance = new LogcatManager();
    private Process process;

    public static LogcatManager getInstance() {
        return instance;
    }

    public synchronized void startLogcat() {
        if (process != null) return;
        File file = new File(XFramework.getApplicationContext().getFilesDir(), "logcat.txt");
        try {
            // logcat -f keeps writing to the file until the process is destroyed. A failed start
            // leaves process null, so a later call can try again.
            process = new ProcessBuilder("logcat", "-f", file.getAbsolutePath()).start();
            LogHelper.log("startLogcat " + file);
        } catch (Exception e) {
            LogHelper.e("LogcatManager", "startLogcat " + e.getMessage());
        }
    }

    public synchronized void stopLogcat() {
        if (process != null) {
            process.destroy();
            process = null;
            LogHelper.log("stopLogcat");
        }
    }
}
