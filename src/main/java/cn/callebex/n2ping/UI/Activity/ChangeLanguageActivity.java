/*
 * Offers three language choices. A click saves the choice as separate language and country
 * preferences, which BaseActivity reads every time a screen is created. It then closes all screens
 * and relaunches AppStartActivity in a new task.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.util.ActivityStack;
import cn.callebex.n2ping.util.N2pingApplication;
import cn.callebex.n2ping.util.PreferenceUtils;

/**
 * Picks zh-CN, zh-TW or en-US: stores language and country, then restarts the app so every
 * screen is built again in the chosen language.
 */
public class ChangeLanguageActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_language);
        setHeadTitle(R.string.change_language);
        findViewById(R.id.tv_language_zh_cn).setOnClickListener(this);
        findViewById(R.id.tv_language_zh_tw).setOnClickListener(this);
        findViewById(R.id.tv_language_en_us).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the en-US and zh-TW entries falls through to zh-CN. The tag is then
        // split on '-', so en-US becomes en and US.
        String language = v.getId() == R.id.tv_language_en_us ? "en-US" : v.getId() == R.id.tv_language_zh_tw ? "zh-TW" : "zh-CN";
        String[] parts = language.split("-");
        // BaseActivity reads exactly these two keys, so every screen created after the restart
        // picks up the choice.
        N2pingApplication.prefsEditor.putString("language", parts[0]).putString("country", parts[1]).commit();
        PreferenceUtils.put(this, "selectedLanguage", true);
        BaseInfo.SystemLanguage = language;
        // Every stacked screen is finished and the start screen is opened with NEW_TASK and
        // CLEAR_TASK, so no screen built in the old language remains.
        ActivityStack.finishAll();
        startActivity(new Intent(this, AppStartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
