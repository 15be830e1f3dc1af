/*
 * Shows the login error layout, with no behavior of its own beyond the base activity.
 */
package cn.callebex.n2ping.UI.Activity;

import android.os.Bundle;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.R;

public class LoginErrorActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_error);
    }

}
