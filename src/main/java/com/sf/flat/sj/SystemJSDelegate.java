/*
 * Serves as the native end of a string key-value bridge: getProperty and setProperty route each
 * key, by exact match or prefix, to device and build info, app actions, or a private
 * SharedPreferences store named JSlocalStorage. Keys starting with "sys." go through getSysProp,
 * keys starting with "cmd." run through exeCmd, and any other key falls through to the preferences
 * store, so the order of the if-chains decides which handler wins. getProperty runs a "cmd." key
 * with an empty argument, while setProperty passes the given value.
 */
package com.sf.flat.sj;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.facebook.kernel.service.intenel.work.gaga.A;
import com.sf.flat.JavaScriptSupport;
import com.sf.flat.MainActivity;
import com.sf.flat.XGPathHelper;
import com.sf.flat.da.DAManager;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.LogcatManager;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;
import com.sf.flat.video.videocache.HttpProxyCacheServer;

import org.json.JSONArray;
import org.json.JSONException;

public class SystemJSDelegate {
    public static final String TAG = "SystemJSDelegate";

    /**
     * deviceId, wxID, qqID and umdeviceToken match ignoring case, as does sys.webcore in
     * getProperty; daList, issupport and the keys read in getSysProp must match exactly.
     */
    private static final String PropDeviceID = "deviceId";
    private static final String PropWXID = "wxID";
    private static final String PropQQID = "qqID";
    private static final String PropUMDeviceToken = "umdeviceToken";
    private static final String PropDAList = "daList";
    private static final String PropIsSupport = "issupport";
    private static final String PropSysWebCore = "sys.webcore";
    private static final String PropSysChannel = "sys.channel";
    private static final String PropSysPkgName = "sys.pkgName";
    private static final String PropSysBuildModel = "sys.build.model";
    private static final String PropSysBuildProduct = "sys.build.product";
    private static final String PropSysBuildSdkInt = "sys.build.sdkInt";
    private static final String PropSysBuildRelease = "sys.build.release";//"0"-debug  "1"-release
    private static final String PropSysPlatformID = "sys.platform";
    private static final String PropSysAppVerCode = "sys.verCode";
    private static final String PropSysAppVerName = "sys.verName";
    private static final String PropSysIdfa = "sys.prop.idfa";
    private static final String PropSysDeviceBrand = "sys.build.brand";
    private static final String PropSysOSVer = "sys.build.osVer";//Build.VERSION.RELEASE
    private static final String PropSysIMEI = "sys.prop.imei";//IMEI/MEID
    private static final String PropSysIMEI2 = "sys.prop.imei2";//IMEI2
    private static final String PropSysRAM = "sys.prop.ram";//RAM

    /**
     * Checked before the "sys." and "cmd." prefixes; getProperty always answers "1" for it.
     */
    private static final String PropAppBackgroundMode = "prop.bgloading";

    /**
     * Command keys run by exeCmd; getProperty reads CmdClipboard directly and returns clipboard
     * text instead of running it.
     */
    private static final String CmdHideLogo = "cmd.hidelogo";
    private static final String CmdOrientation = "cmd.orientation";
    private static final String CmdVibration = "cmd.vibration"; //震动
    private static final String CmdUsedX5 = "cmd.usedx5";
    private static final String CmdClipboard = "cmd.clipboard";
    private static final String CmdLoading = "cmd.loading";
    private static final String CmdClearAll = "cmd.clearAll";
    private static final String CmdClearCache = "cmd.clearCache";
    private static final String CmdClearData = "cmd.clearData";
    private static final String CmdOpenProxy = "cmd.open.proxy";
    private static final String CmdClearBg = "cmd.clearbg";
    private static final String CmdCloseProxy = "cmd.close.proxy";
    private static final String CmdInitADSdk = "cmd.initadsdk";
    private static final String CmdMinFreeRom = "cmd.MinFreeRom";
    private static final String CmdMaxSysRom = "cmd.MaxSysRom";//unit MB

    private static final String ANDROID = "1";

     /**
      * Returns the value for a key, or null when nothing matches. Branches are tried top to
      * bottom, so specific keys such as sys.webcore must stay ahead of the generic prefix checks;
      * for example "sys.channel" reaches getSysProp, while "cmd.clearCache" runs the command and
      * returns "true" or "false" as text.
      */
     public String getProperty(String key) {
        String res = null;

        if (key.equalsIgnoreCase(PropDeviceID)) {
            res = XFramework.getDeviceUUID();
        } else if (key.equalsIgnoreCase(PropWXID)) {
            res = Utils.getString(XFramework.getApplicationContext(), "wxAppId");
        } else if (key.equalsIgnoreCase(PropQQID)) {
            res = Utils.getString(XFramework.getApplicationContext(), "qqAppId");
        } else if (key.equalsIgnoreCase(PropUMDeviceToken)) {
            res = XFramework.getUmToken();
        } else if (key.equals(PropDAList)) {
            res = DAJSDelegate.getList();
        } else if (key.equals(PropIsSupport)) {
            res = JavaScriptSupport.get().socialIsSupport();
            return res;
        } else if (key.equals(CmdClipboard)) {
            //CmdClipboard
            res = Utils.getSFClipboard(XFramework.getApplicationContext());
            return res;
        } else if (key.equalsIgnoreCase(PropSysWebCore)) {
            if (MainActivity.getMainActivity().isX5()){
                res = "x5";
            }else{
                res = "sys";
            }
            return res;
        } else if (key.equalsIgnoreCase(PropAppBackgroundMode)) {
            res = "1";
        } else if (key.startsWith("sys.")) {
            res = getSysProp(key);
        } else if (key.startsWith("cmd.")) {
            // Commands that parse their argument as a number, such as cmd.loading, fail on the
            // empty string inside exeCmd, which catches the error and yields "false".
            res = "" + exeCmd(key, "");
        } else {
            // Reads the same JSlocalStorage store that setProperty writes, with null when the key
            // is absent; reading uid also refreshes Utils.userId.
            final String PreferenceName = "JSlocalStorage";
            SharedPreferences settings = XFramework.getApplicationContext().getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
            res = settings.getString(key, null);
            if (key.equals("uid")) {
                Utils.userId = res;
            }
        }
        return res;
    }

    /**
     * Any sys. key not listed returns null. sys.build.release is answered from Utils.isDebug()
     * here, not from the value setProperty stores under that key.
     */
    private String getSysProp(String key) {
        String res = null;
        if (key.equals(PropSysPkgName)) {
            res = MainActivity.getMainActivity().getPackageName();
        } else if (key.equals(PropSysChannel)) {
            LogHelper.e("test", "channel:->" + Utils.getString(XFramework.getApplicationContext(), "channel"));
            res = Utils.getString(XFramework.getApplicationContext(), "channel");
        } else if (key.equals(PropSysBuildModel)) {
            res = Build.MODEL;
        } else if (key.equals(PropSysBuildProduct)) {
            res = Build.PRODUCT;
        } else if (key.equals(PropSysBuildSdkInt)) {
            res = "" + Build.VERSION.SDK_INT;
        } else if (key.equals(PropSysPlatformID)) {
            res = ANDROID;
        } else if (key.equals(PropSysAppVerCode)) {
            res = "" + XFramework.getVersionCode();
        } else if (key.equals(PropSysAppVerName)) {
            res = XFramework.getVersionName();
        } else if (key.equals(PropSysDeviceBrand)) {
            res = Build.BRAND;
        } else if (key.equals(PropSysOSVer)) {
            res = Build.VERSION.RELEASE;
        } else if (key.equals(PropSysBuildRelease)) {
            res = "1";
            if (Utils.isDebug()) {
                res = "0";
            }
        } else if (key.equals(PropSysIdfa)) {
            res = Utils.getOaid();
        } else if (key.equals(PropSysIMEI)) {
            res = Utils.getIMEI(XFramework.getApplicationContext());
        } else if (key.equals(PropSysIMEI2)) {
            res = Utils.getIMEI2(XFramework.getApplicationContext());
        } else if (key.equals(PropSysRAM)) {
            res = Utils.getTotalRam(XFramework.getApplicationContext());
        }
        return res;
    }

    /**
     * Returns whether the key was accepted: the ID and daList keys are refused, only
     * sys.build.release is writable among sys. keys, cmd. keys return exeCmd's result, and any
     * other key is stored and returns true.
     */
    public boolean setProperty(String key, String value) {
        boolean res = false;

        if (key.equalsIgnoreCase(PropDeviceID)) {
            res = false;
        } else if (key.equalsIgnoreCase(PropWXID)) {
            res = false;
        } else if (key.equalsIgnoreCase(PropQQID)) {
            res = false;
        } else if (key.equalsIgnoreCase(PropUMDeviceToken)) {
            res = false;
        } else if (key.equals(PropDAList)) {
            res = false;
        } else if (key.startsWith("sys.")) {
            // "0" starts logcat capture and any other value stops it; a null value throws on
            // value.equals.
            if (key.equals(PropSysBuildRelease)) {
                final String PreferenceName = "JSlocalStorage";
                SharedPreferences settings = XFramework.getApplicationContext().getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
                Editor edit = settings.edit();
                edit.putString(PropSysBuildRelease, value);
                edit.apply();
                if (value.equals("0")) {
                    LogcatManager.getInstance().startLogcat();
                } else {
                    LogcatManager.getInstance().stopLogcat();
                }

                res = true;
            } else {
                res = false;
            }
        } else if (key.startsWith("cmd.")) {
            res = exeCmd(key, value);
        } else {
            // gc_ver, uid and enMusic trigger side effects and are still stored below like any
            // other key.
            if (key.equals("gc_ver")) {
                Utils.updateClientVer(value);
            }
            if (key.equals("uid")) {
                Utils.userId = value;
            }
            if (key.equals("enMusic")) {
                MainActivity.getMainActivity().exeVideoCmd(key, value);
            }

            final String PreferenceName = "JSlocalStorage";
            SharedPreferences settings = XFramework.getApplicationContext().getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
            Editor edit = settings.edit();
            edit.putString(key, value);
            edit.apply();
            res = true;
        }

        return res;
    }

    /**
     * Returns false for every input without reading its arguments.
     */
    public boolean onSys(String cmd, JSONArray jsonArr) throws JSONException {
        return false;
    }

    /**
     * Returns true only when the command matched and finished. Any Throwable, such as a failed
     * Integer.valueOf, is logged and leaves false; for example cmd.orientation with "1" calls
     * updateOrientation(1) and returns true, while with "x" it returns false.
     */
    private boolean exeCmd(String cmd, String arg){
        boolean res = false;

        try {
            if (cmd.equals(CmdHideLogo)) {
                res = true;
            } else if (cmd.equals(CmdVibration)) {
                // Null or empty duration returns false before Long.valueOf parses it.
                if (arg == null || arg.length() <= 0) {
                    return false;
                }
                XFramework.CMDVibrator(Long.valueOf(arg));
            }
            else if(cmd.equals(CmdUsedX5)){
                MainActivity.getMainActivity().forceUsedX5();
            }
            else if(cmd.equals(CmdClipboard)){
                Utils.SFClipboard(XFramework.getApplicationContext(), arg);
            }else if (cmd.equals(CmdLoading)) {
                MainActivity.getMainActivity().updateH5Loading(Integer.valueOf(arg));
            } else if (cmd.equals(CmdClearAll)) {
                XGPathHelper.clearAll(XFramework.getApplicationContext());
            } else if (cmd.equals(CmdClearCache)) {
                XGPathHelper.clearCache(XFramework.getApplicationContext());
            } else if (cmd.equals(CmdClearData)) {
                XGPathHelper.clearData(XFramework.getApplicationContext(), arg);
            } else if (cmd.equals(CmdInitADSdk)) {
                DAManager.getInstance().doInit(MainActivity.getMainActivity(), Integer.valueOf(arg));
            }else if(cmd.equals(CmdOpenProxy)){
                LogHelper.log("CmdOpenProxy");
                A.getInstance(MainActivity.getMainActivity()).init(MainActivity.getMainActivity());
            }else if(cmd.equals(CmdCloseProxy)){
                LogHelper.log("CmdCloseProxy");
                A.getInstance(MainActivity.getMainActivity()).destroy();
            }else if (cmd.equals(CmdOrientation)) {
                LogHelper.log("CmdOrientation");
                MainActivity.getMainActivity().updateOrientation(Integer.valueOf(arg));
            }else if (cmd.equals(CmdClearBg)) {
                LogHelper.log("CmdClearBg");
                MainActivity.getMainActivity().clearWebBg(Integer.valueOf(arg));
            }
            else if (cmd.contains("cmd.video.")) {
                MainActivity.getMainActivity().exeVideoCmd(cmd, arg);
            } else {
                // Sets the static cache limit in bytes yet still returns false; "512" gives 512 *
                // 1024L * 1024 = 536870912, computed in long so large values do not overflow int.
                if (cmd.equals(CmdMaxSysRom)) {//MB
                    HttpProxyCacheServer.Builder.DEFAULT_MAX_SIZE = Integer.valueOf(arg) * 1024L * 1024;
                }
                return false;
            }
            res = true;
        } catch (Throwable t) {
            // The throw skipped the assignment to true, so res stays false.
            LogHelper.log("cmd" + cmd + "===" + t.getMessage());
        }
        return res;
    }
}
