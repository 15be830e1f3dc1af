/*
 * Reads app identity and version data: a device id cached in shared preferences with a random
 * fallback, the installed package's version code and name, and the version code of an APK file on
 * disk. Version lookups return 0 or an empty string when the package or archive can't be read, and
 * the failure is only printed.
 */
package cn.callebex.n2ping.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.callebex.n2ping.BaseClass.BaseInfo;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.SPUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class AppInfoUtil {
    private static String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static String getAndroidId(){
        // The cached value wins, so the id stays the same across launches, even after the random
        // fallback has been used once.
        String androidId = SPUtils.getInstance().getString("AndroidId", "");
        if(androidId.isEmpty()) {
            androidId = DeviceUtils.getAndroidID();
            SPUtils.getInstance().put("AndroidId",androidId);
        }
        if(androidId.isEmpty()){
            // Used only when the system id is also empty; the value from BaseInfo.RandomString(25)
            // is stored, so later calls read it back instead of making a new one.
            androidId = BaseInfo.RandomString(25);
            SPUtils.getInstance().put("AndroidId",androidId);
        }
        return androidId;
    }
    public static int getVersionCode(Context ctx) {
        // 获取packagemanager的实例
        PackageManager packageManager = ctx.getPackageManager();
        int versionNumber = 0;
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            versionNumber = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionNumber;
    }
    public static int getArchiveVersionCode(Context ctx,String archiveFilePath){
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
        // getPackageArchiveInfo yields null when the file can't be parsed as a package, which is
        // reported as version 0.
        if(info != null){
            return info.versionCode;
        }
        return 0;
    }
    public static String getVersionName(Context ctx){
        PackageManager packageManager = ctx.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
