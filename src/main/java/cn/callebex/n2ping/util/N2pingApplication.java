/*
 * Sets up global state when the process starts, in this order: context, preferences, utilcode,
 * crash handler, xUtils and its database, app info, and BaseInfo. The static fields expose that
 * state to the rest of the app. SDK set-up is held back behind the privacy-consent flag, and
 * initSdks is the public entry point for it.
 */
package cn.callebex.n2ping.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConfig;
import app.login.QqLogin;
import app.login.WeChatApi;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.UI.Activity.MainActivity;
import cn.callebex.n2ping.bean.AppInfoData;
import cn.callebex.n2ping.util.ad.AdStub;

import com.blankj.utilcode.util.Utils;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * The application: opens the shared preferences, utilcode, xUtils and its database, and starts the
 * SDKs once the user has agreed to the privacy policy.
 */
public class N2pingApplication extends Application {
    private static Context appContext;
    public static SharedPreferences preferences;
    /**
     * A single editor shared app-wide; changes made through it are stored only once someone calls
     * apply or commit on it.
     */
    public static SharedPreferences.Editor prefsEditor;
    public static AppInfoData appInfoData;
    public static DbManager dbManager;
    public static MainActivity mainActivity;
    // The VPN code's HTTP-proxy entrance: ip, port, whether one is set (SnifferService fills them), mode
    public static String httpProxyIp;
    public static int httpProxyPort;
    public static int httpProxySet;
    public static int proxyMode;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // This is the same file PreferenceUtils reads, so both see the same values.
        preferences = getSharedPreferences("n2ping", MODE_PRIVATE);
        prefsEditor = preferences.edit();
        Utils.init(this);
        CrashHandler.install();
        // xUtils must be initialised before getDb is called.
        x.Ext.init(this);
        try {
            // If opening fails, dbManager stays null, so code that uses it must allow for that.
            dbManager = x.getDb(new DbManager.DaoConfig());
        } catch (DbException e) {
            e.printStackTrace();
        }
        appInfoData = new AppInfoData();
        BaseInfo.app_ctx = appContext;
        // The distribution channel of this build: the plain one (DownloadCoffeeUtil's "normal" link).
        BaseInfo.app_channel_name = "normal";
        // AppStartActivity calls initSdks on a fresh consent; later starts run it here.
        if ((boolean) PreferenceUtils.get(this, "is_agree_agreement", false)) {
            // With the default of false, a user who has not yet agreed never starts the SDKs here.
            initSdks();
        }
    }

    /**
     * Each SDK receives the Application as its context.
     */
    public void initSdks() {
        AppConfig.INSTANCE.init(this);
        WeChatApi.INSTANCE.register(this);
        QqLogin.INSTANCE.initTencent(this);
        AdStub.INSTANCE.prepare(this);
    }
}
