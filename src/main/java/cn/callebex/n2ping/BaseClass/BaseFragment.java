/*
 * Fragment base class that reapplies the saved language and country from
 * N2pingApplication.preferences to its Resources. It does this in onCreate and again in onResume,
 * so a choice changed while the fragment was paused takes effect when it returns.
 */
package cn.callebex.n2ping.BaseClass;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;

import cn.callebex.n2ping.util.N2pingApplication;

import java.util.Locale;

public class BaseFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLanguage();
    }

    @Override
    public void onResume() {
        super.onResume();
        setLanguage();
    }

    // 按保存的语言和国家设置界面语言
    void setLanguage() {
        String LanguageStr = N2pingApplication.preferences.getString("language", "zh");
        String Country = N2pingApplication.preferences.getString("country", "CN");

        // With nothing saved this becomes "zh-CN". The value is process-wide, so the last fragment
        // to run this sets it for everyone.
        BaseInfo.SystemLanguage = LanguageStr + "-" + Country;


        Resources resources = getResources();//获得res资源对象
        Configuration config = resources.getConfiguration();//获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。


        config.locale = new Locale(LanguageStr, Country);


        // Updates the shared Resources in place, so strings loaded afterwards resolve against the
        // new locale.
        resources.updateConfiguration(config, dm);
    }
}
