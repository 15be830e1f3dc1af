/*
 * Creates the WeChat API with signature checking on and registers the app id. It then shares the
 * object through BaseInfo.app_wx_api for other code.
 */
package app.login

import android.content.Context
import cn.callebex.n2ping.BaseClass.BaseInfo
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信 SDK 初始化与注册
 */
object WeChatApi {

    private lateinit var wxApi: IWXAPI

    /** WeChat API register: registerApp(APP_ID) */
    fun register(context: Context) {
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
        wxApi.registerApp("YOUR_WECHAT_APP_ID")
        BaseInfo.app_wx_api = wxApi
    }
}
