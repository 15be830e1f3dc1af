/*
 * Opens a WeChat mini program page through the WeChat open SDK; openOrderPage builds an
 * order-detail path and passes it to openMiniProgram.
 */
package cn.callebex.n2ping.util

import android.content.Context
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

abstract class MiniProgramLauncher {

    companion object {
        fun openMiniProgram(
            context: Context,
            path: String
        ) {
            // Each call creates a new WeChat API object from the given context and a fixed app id.
            val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")

            val request = WXLaunchMiniProgram.Req().apply {
                userName = "YOUR_MINIPROGRAM_ORIGINAL_ID"
                this.path = path
                // 测试渠道打开预览版，否则打开正式版
                miniprogramType =
                    if ("_normal".contains("_test")) {
                        WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
                    } else {
                        // The literal "_normal" does not contain "_test", so this release branch
                        // is the one taken.
                        WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                    }
            }

            api.sendReq(request)
        }

        /**
         * 打开订单详情页
         */
        fun openOrderPage(
            context: Context,
            orderId: String,
            loginCode: String
        ) {
            // orderId and loginCode go into the query string as given; mobile is always the
            // literal "mobile".
            openMiniProgram(
                context = context,
                path = "pages/order/index?order_id=$orderId&logincode=$loginCode&mobile=mobile"
            )
        }

    }
}
