package com.sf.flat;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start: launches MainActivity under Robolectric and answers one line of standard input at a
 * time in place of the page, the gallery, the device and the user's taps (see README). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AppHost host = AppHost.start();
        print("started", host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] p = line.trim().split(" ", 3);
            String res;
            switch (p[0]) {
                case "get": res = host.get(p[1]); break;
                case "set": res = "" + host.set(p[1], p.length > 2 ? p[2] : ""); break;
                case "exec": res = host.exec(p[1], p.length > 2 ? p[2] : "[]"); break;
                case "idle": idle(host, Long.parseLong(p[1])); res = "ok"; break;
                case "resume": host.resume(); res = "ok"; break;
                case "pick": host.pick(new File(p[1])); res = "ok"; break;
                case "install": host.install(p[1]); res = "ok"; break;
                case "wxanswer": host.wxanswer(Integer.parseInt(p[1])); res = "ok"; break;
                case "tap": res = host.tap(); break;
                case "loaderr": host.loaderr(); res = "ok"; break;
                case "quit": return;
                case "": continue;
                default: res = "unknown command";
            }
            print(res, host);
        }
    }

    /**
     * Advances the clock by ms in steps of 10 ms, letting up to 5 s of real time pass with it, so
     * that the app's own threads (downloads, the video proxy, image decoding) can answer.
     */
    private static void idle(AppHost host, long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            host.idle(Math.min(10, ms - done));
            if (done < 5000) Thread.sleep(10);
        }
    }

    private static void print(String res, AppHost host) {
        System.out.println("> " + res);
        for (String script : host.scripts()) System.out.println("page: " + script);
        for (String url : host.loads()) System.out.println("load: " + url);
        for (String dialog : host.dialogs()) System.out.println("dialog: " + dialog);
        System.out.flush();
    }
}
