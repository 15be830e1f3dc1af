/*
 * Shows a feedback sheet at the bottom of the screen about a previous speed-up session, with a
 * details link and satisfied and not-satisfied icons, and reports that it was shown. The
 * three-argument constructor builds the layout through the themed constructor, then stores the
 * detail bean and callback that the click handler reads. Details opens LastSpeedDetailActivity
 * with the bean. Satisfied raises a stored counter, hands the callback to the store-prompt helper,
 * reports the choice and dismisses. Not satisfied first looks up the public IP, and then, on
 * success or error, reports, dismisses and opens a feedback web page.
 */
package cn.callebex.n2ping.UI.View;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.BrowserActivity;
import cn.callebex.n2ping.UI.Activity.LastSpeedDetailActivity;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.LastSpeedDetailBean;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.PreferenceUtils;
import cn.callebex.n2ping.util.StatsLogger;
import cn.callebex.n2ping.util.huoshan.AppLogUtil;

import com.blankj.utilcode.util.JsonUtils;

import kotlin.jvm.functions.Function1;

public class LastAcceInvestDialog extends Dialog implements View.OnClickListener {

    private LastSpeedDetailBean speedDetail;
    /**
     * Never invoked here; it is only handed to the store-prompt helper.
     */
    Function1 callback;

    /**
     * Both fields are set after the other constructor has built the layout and listeners. Using
     * the two-argument constructor alone leaves them null.
     */
    public LastAcceInvestDialog(Context context, LastSpeedDetailBean speedDetail, Function1 callback) {
        this(context, R.style.ActionSheetDialogStyle);

        this.speedDetail = speedDetail;
        this.callback = callback;
    }

    /**
     * The view ids are attached to this dialog, so onClick below dispatches on them.
     */
    public LastAcceInvestDialog(Context context, int themeId) {
        super(context, themeId);

        setContentView(R.layout.dialog_last_accel_invest);

        findViewById(R.id.tv_last_accel_detail).setOnClickListener(this);
        findViewById(R.id.iv_satisfied).setOnClickListener(this);
        findViewById(R.id.iv_not_satisfied).setOnClickListener(this);

        Window wnd = this.getWindow();
        android.view.WindowManager.LayoutParams lp = wnd.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wnd.setAttributes(lp);

        //埋点
        WebAPI.reportWithIpType("pop","break");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_last_accel_detail:
                StatsLogger.forwardEvent("Accelerated detail", "last_accelerate_info", "上次加速详情");

                Intent intent = new Intent(getContext(), LastSpeedDetailActivity.class);
                // The bean goes under the key detailBean. The dialog is not dismissed on this
                // path.
                intent.putExtra("detailBean", speedDetail);
                getContext().startActivity(intent);
                break;

            case R.id.iv_satisfied:
                // The stored count defaults to 0, so the first like saves 1.
                int clickTimes = (int) PreferenceUtils.get(getContext(), "niceTimes", 0);
                PreferenceUtils.put(getContext(), "niceTimes", clickTimes +1);

                // Whether a prompt actually appears is decided inside the helper.
                GoStoreDialog.StorePromptHelper.showIfEligible(getContext(), callback);

                WebAPI.reportWithIpType("like", "break");

                StatsLogger.forwardEvent("Accelerated satisfaction survey", "accelerated_good", "加速结束好评");

                AppLogUtil.Companion.reportSubmitComments("nice", "");
                dismiss();
                break;

            case R.id.iv_not_satisfied:

                // The reports, dismissal and page launch wait for the IP lookup and run in
                // whichever callback fires, so the dialog stays open until then.
                CallebexWebAPI.fetchPublicIp(new CallebexWebAPI.CallebexCallback() {
                    @Override
                    public void onError(Throwable throwable, boolean isOnCallback) {
                        super.onError(throwable, isOnCallback);
                        WebAPI.reportWithIpType("dislike", "break");
                        StatsLogger.forwardEvent("Acceleratied satisfaction survey", "accelerated_bad", "加速结束差评");

                        dismiss();

                        Intent intent = new Intent(getContext(), BrowserActivity.class);
                        String url = BaseString.PRE_H5 + "feedback/mobile.html";
                        // With no lookup result, the ip parameter is sent as -1.
                        intent.putExtra("url", url + "?device_model=" + Build.MODEL + "&uid=" + BaseInfo.uid + "&ip=" +"-1" );
                        getContext().startActivity(intent);
                    }

                    @Override
                    public void onSuccess(String data) {
                        super.onSuccess(data);
                        // ipMark stays 0 when proto is missing or is neither value; for example
                        // proto ipv6 leads to ip=6 in the feedback URL.
                        int ipMark = 0;
                        String proto = JsonUtils.getString(data, "proto", "");
                        if(proto.equals("ipv4")) {
                            ipMark = 4;
                        }else if(proto.equals("ipv6")){
                            ipMark = 6;
                        }
                        WebAPI.reportWithIpType("dislike", "break");
                        StatsLogger.forwardEvent("Acceleratied satisfaction survey", "accelerated_bad", "加速结束差评");

                        dismiss();

                        Intent intent = new Intent(getContext(), BrowserActivity.class);
                        String url = BaseString.PRE_H5 + "feedback/mobile.html";
                        intent.putExtra("url", url + "?device_model=" + Build.MODEL + "&uid=" + BaseInfo.uid + "&ip=" + ipMark);
                        getContext().startActivity(intent);
                    }
                });
                break;
        }
    }
}
