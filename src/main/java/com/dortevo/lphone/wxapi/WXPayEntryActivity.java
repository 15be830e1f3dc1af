/*
 * Receives WeChat Pay results: the shared SDK object in BaseInfo dispatches the launch intent to
 * onResp. onResp shows the outcome, closes the payment screens on success and always finishes this
 * activity.
 */
package com.dortevo.lphone.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import util.core.DebugLog;

public class WXPayEntryActivity extends BaseActivity implements
		IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxentry);
		// BaseInfo.app_wx_api must already exist; unlike the sign-in activity, nothing here
		// creates it.
		BaseInfo.app_wx_api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		BaseInfo.app_wx_api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			DebugLog.logString("WX","WX");
		}

		// 0 means success, -1 a general error and -2 a user cancel, which shows nothing; other
		// codes also pass silently.
		switch (resp.errCode) {
		case 0:
			Toast.makeText(WXPayEntryActivity.this, R.string.pay_success, Toast.LENGTH_SHORT).show();
			if (BaseInfo.app_pay_second_act != null) {
				BaseInfo.app_pay_second_act.finish();
			}
			if (BaseInfo.app_pay_act != null) {
				BaseInfo.app_pay_act.finish();
			}
			break;
		case -1:
			Toast.makeText(WXPayEntryActivity.this, R.string.pay_failed, Toast.LENGTH_SHORT).show();
			break;
		case -2:
			break;
		}
		finish();

	}
}
