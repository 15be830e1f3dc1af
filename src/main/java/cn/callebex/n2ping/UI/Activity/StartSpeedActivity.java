/*
 * Declares an activity whose creation only runs the base activity's setup and sets no layout of
 * its own.
 */
package cn.callebex.n2ping.UI.Activity;

import android.os.Bundle;

import cn.callebex.n2ping.BaseClass.BaseActivity;

public class StartSpeedActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
