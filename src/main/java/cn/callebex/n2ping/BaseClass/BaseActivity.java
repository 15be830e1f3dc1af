/*
 * Common base for the app's screens. On create it registers the activity with ActivityStack and
 * forces the resource locale to the saved language and country, defaulting to zh and CN; on
 * destroy it unregisters the activity. setHeadTitle fills the shared header and makes its back
 * view finish the screen.
 */
package cn.callebex.n2ping.BaseClass;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.util.ActivityStack;
import cn.callebex.n2ping.util.N2pingApplication;

import java.util.Locale;

/**
 * Base of the app's screens: keeps them on ActivityStack (so finishAll closes them), applies the
 * saved language, and fills the shared header (layout_head) through setHeadTitle.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.pushActivity(this);
        String language = N2pingApplication.preferences.getString("language", "zh");
        String country = N2pingApplication.preferences.getString("country", "CN");
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        // This runs before the subclass's own onCreate body, so layouts that subclass inflates
        // afterwards resolve their strings in this locale.
        config.locale = new Locale(language, country);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        ActivityStack.removeActivity(this);
        super.onDestroy();
    }

    /**
     * The current layout must contain head_title and head_back, so call this after setContentView;
     * otherwise findViewById returns null.
     */
    public void setHeadTitle(@StringRes int title) {
        ((TextView) findViewById(R.id.head_title)).setText(title);
        findViewById(R.id.head_back).setOnClickListener(v -> finish());
    }
}
