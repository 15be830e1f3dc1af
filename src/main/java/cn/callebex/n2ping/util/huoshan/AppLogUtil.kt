/*
 * Turns app actions into analytics events and user properties for the AppLog SDK. Most report
 * methods build a JSONObject and pass it to onEvent, which sends it to AppLog.onEventV3 and to
 * WebAPI.postEvent. trackEvent sends a bare event name to the SDK only. reportUserIpInfo and
 * initSdk set header info, while reportChannelNumber and reportRegistration set profile
 * properties. Many events read shared state from BaseInfo at call time, and getUserType derives a
 * four-way label from its expired and is_buy flags. Several events keep a first-time flag in
 * SPUtils that is read and then cleared, so only the first call reports is_first as true.
 */
package cn.callebex.n2ping.util.huoshan

import android.app.Activity
import android.content.Context
import android.util.Log

import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.bean.AbcDelayInfo
import cn.callebex.n2ping.bean.PingInfoBean
import cn.callebex.n2ping.bean.UserIpInfoBean
import cn.callebex.n2ping.util.AppInfoUtil
import cn.callebex.n2ping.util.CodeUtils
import cn.callebex.n2ping.util.CallebexWebAPI

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.dortevo.lphone.wxapi.WXEntryActivity

import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.bytedance.applog.UriConfig

import org.json.JSONObject

/**
 * Every member lives in the companion object and the class is abstract, so callers use
 * AppLogUtil.reportX(...) without an instance.
 */
abstract class AppLogUtil {
    companion object {

        /**
         * 打印sdk运行日志
         */
        private fun _logMessage(message: String, throwable: Throwable?) {
            // The tag is fixed, and the message is concatenated onto an empty string before
            // logging.
            Log.d("AppLog------->: ", "" + message)
        }

        fun reportNetworkError(info: String) {
            onEvent("networkError", JSONObject().apply {
                put("info", info)
            })
        }

        fun reportNoticePermission(isOpenNotice: Boolean) {
            val properties = JSONObject().apply {
                put("is_success", isOpenNotice)
            }
            onEvent("notice_permission", properties)
        }

        /**
         * The JSONObject goes to onEvent unchanged, so the caller decides every key in this event.
         */
        fun reportPackageTraffic(data: JSONObject) {
            onEvent("package_traffic_count", data)
        }

        fun reportPackageUsed(packageName: String, userCountry: String) {
            onEvent("package_used", JSONObject().apply {
                put("package_name", packageName)
                put("user_country", userCountry)
            })
        }

        fun reportPersonalCenterClick(buttonName: String) {
            onEvent("personal_center", JSONObject().apply {
                put("button_name", buttonName)
            })
        }

        fun reportServerTest(info: PingInfoBean) {
            onEvent("server_test", JSONObject().apply {
                put("user_country", info.country)
                put("user_line", info.isp)
                put("user_ip", info.ip)
                put("server_ip", info.ping_ip)
                put("user_sever_delay", info.ping_delay)
            })
        }

        fun reportErrorLog(logDetail: String) {
            onEvent("error_log", JSONObject().apply {
                put("log_detail", logDetail)
            })
        }

        fun reportRetentionClick(buttonName: String) {
            onEvent("retention_click", JSONObject().apply {
                put("button_name", buttonName)
            })
        }

        /**
         * Callers that omit adName report "AdMob", and the count goes under today_process.
         */
        fun reportShowAd(info: Int,adName: String="AdMob") {
            onEvent("show_ad", JSONObject().apply {
                put("today_process", info)
                put("ad_name", adName)
            })
        }

        fun reportStartClick(expaired: Boolean, packageId: Int) {
            // The key defaults to true when absent and is set to false before the event is built,
            // so the first call ever reports is_first=true and every later call reports false.
            val isFirstClickStart = SPUtils.getInstance().getBoolean("isFirstClickStart", true)
            SPUtils.getInstance().put("isFirstClickStart", false)

            // Package id 24 maps to "bussiness" and any other id maps to "basic", so 24 gives
            // "bussiness" and 7 gives "basic". Later events apply the same rule to
            // BaseInfo.package_id instead of a parameter.
            val memberType = if (packageId == 24) "bussiness" else "basic"
            onEvent("start_click", JSONObject().apply {
                put("is_first", isFirstClickStart)
                put("is_expire", expaired)
                put("member_type", memberType)
                // These flags are read from BaseInfo when the method runs, so the event reflects
                // whatever state was last stored there.
                put("is_today_register", BaseInfo.is_today_register)
                put("is_pay_user", BaseInfo.is_buy)
            })
        }

        fun reportSubmitComments(buttonName: String, reason: String) {
            onEvent("submit_comments", JSONObject().apply {
                put("button_name", buttonName)
                put("reason", reason)
                put("member_type", if (BaseInfo.package_id == 24) "bussiness" else "basic")
                // user_type comes from getUserType, so it reflects both the expiry and purchase
                // flags.
                put("user_type", getUserType())
            })
        }

        /**
         * These values are set as AppLog header info rather than sent through onEvent, so they are
         * not posted to the backend. Any exception is printed and swallowed, so the caller never
         * sees a failure.
         */
        fun reportUserIpInfo(userIpInfoBean: UserIpInfoBean) {
            try {
                val ttProperties = HashMap<String, Any>()
                ttProperties.put("user_country", userIpInfoBean.country)
                ttProperties.put("user_province", userIpInfoBean.province)
                ttProperties.put("user_city", userIpInfoBean.city)
                ttProperties.put("user_line", userIpInfoBean.line)
                ttProperties.put("user_provider", userIpInfoBean.provider)
                ttProperties.put("user_address", userIpInfoBean.address)
                AppLog.setHeaderInfo(ttProperties)
            } catch (cause: Exception) {
                cause.printStackTrace()
            }
        }

        fun reportTabBottomClick(buttonName: String) {
            onEvent("tab_bottom_click", JSONObject().apply {
                put("button_name", buttonName)
            })
        }

        fun reportTabTopClick(buttonName: String) {
            onEvent("tab_top_click", JSONObject().apply {
                put("button_name", buttonName)
                // page_title is always "home", whatever button the caller names.
                put("page_title","home")
            })
        }

        fun reportUnbindWechat(isSuccess: Boolean, failReason: String) {
            // This reuses the "isFirstModifyPhone" key shared with reportModifyPhone and
            // reportBindWechat. Whichever of the three runs first reports is_first=true, and the
            // others report false from then on.
            val isFirstModifyPhone = SPUtils.getInstance().getBoolean("isFirstModifyPhone", true)
            SPUtils.getInstance().put("isFirstModifyPhone", false)
            onEvent("unbinding_wechat_number", JSONObject().apply {
                put("module_source", "page_account")
                put("dortevo_is_success", isSuccess)
                put("fail_reason", failReason)
                put("is_first", isFirstModifyPhone)
            })
        }

        fun reportVpnConnection(buttonName: String) {
            onEvent("vpn_connection", JSONObject().apply {
                put("button_name", buttonName)
            })
        }

        fun reportWayClick(buttonName: String) {
            onEvent("way_click", JSONObject().apply {
                put("button_name", buttonName)
            })
        }

        /**
         * Returns the device id that the AppLog SDK holds, with no local caching.
         */
        fun getDeviceId(): String {
            return AppLog.getDid()
        }

        /**
         * Unlike onEvent, this passes the properties only to AppLog.profileSet and never posts them to the
         * backend.
         */
        fun reportChannelNumber(channelNumber: String) {
            val originalProperties = JSONObject().apply {
                put("channel_number", channelNumber)
            }

            AppLog.profileSet(originalProperties)
        }

        fun reportRegistration(expaired: Boolean, packageId: Int) {
            val originalProperties = JSONObject().apply {
                put("reg_tm", packageId)
                put("is_expire_user", BaseInfo.expired)
                put("is_pay_ser", BaseInfo.is_buy)
            }

            // The id is built by CodeUtils.joinHashParts from the MD5 of BaseInfo.uid and the raw
            // uid. reportLogin derives its user_id the same way, so both identify the user with
            // one value.
            val userId = CodeUtils.joinHashParts(CodeUtils.md5(BaseInfo.uid), BaseInfo.uid)
            originalProperties.put("user_id", userId)

            // The same derived id is stored under both user_id and customer_number.
            originalProperties.put("customer_number", userId)

            // 首次使用时间戳
            val firstTm = SPUtils.getInstance().getInt("first_tm", 0)
            // If first_tm was never stored, 0 is sent.
            originalProperties.put("first_tm", firstTm)

            AppLog.profileSet(originalProperties)
            // The derived id also becomes the SDK's unique user id, set after the profile
            // properties.
            AppLog.setUserUniqueID(userId)
        }

        fun reportDomainName(domainName: String, attempts: Boolean) {
        }

        fun reportEndClick(duration: Float) {
            onEvent("end_click", JSONObject().apply {
                put("duration", duration)
                // start_type holds the getUserType label, while end_type is always "click_stop".
                put("start_type", getUserType())
                put("end_type", "click_stop")
                put("is_today_register", BaseInfo.is_today_register)
                put("is_pay_user", BaseInfo.is_buy)
            })
        }

        fun reportEnterBuyPage(moduleSource: String) {
            onEvent("enter_buy_page", JSONObject().apply {
                put("module_source", moduleSource)
            })
        }

        fun reportLoginGetCode(getScene: String) {
            onEvent("login_get_code", JSONObject().apply {
                put("get_scene", getScene)
            })
        }

        /**
         * A successful login always sends dortevo_is_success=true and an empty fail_reason.
         * reportLoginFailure uses the same "login" event name and key set, so both outcomes land
         * in one event.
         */
        fun reportLogin(loginType: String, isFirstLogin: Boolean, userId: String, mobile: String) {
            onEvent("login", JSONObject().apply {
                put("login_type", loginType)
                put("dortevo_is_success", true)
                put("fail_reason", "")
                put("is_first", isFirstLogin)
                put("channel_number", BaseInfo.app_channel_name)

                // The id is derived from the userId argument, not from BaseInfo.uid, using the
                // same hashing as reportRegistration.
                val id = CodeUtils.joinHashParts(CodeUtils.md5(userId), userId)
                put("user_id", id)
                put("user_name", mobile)
            })
        }

        fun reportLoginFailure(loginType: String, failReason: String) {
            onEvent("login", JSONObject().apply {
                put("login_type", loginType)
                put("dortevo_is_success", false)
                put("fail_reason", failReason)
                // A failed login always reports is_first=false and empty user_id and user_name, so
                // no identity is attached.
                put("is_first", false)
                put("channel_number", BaseInfo.app_channel_name)

                put("user_id", "")
                put("user_name", "")
            })
        }

        fun reportModifyPhone(isSuccess: Boolean, failReason: String) {
            val isFirstModifyPhone = SPUtils.getInstance().getBoolean("isFirstModifyPhone", true)
            SPUtils.getInstance().put("isFirstModifyPhone", false)
            onEvent("modify_phone_number", JSONObject().apply {
                put("module_source", "page_account")
                put("dortevo_is_success", isSuccess)
                put("fail_reason", failReason)
                put("is_first", isFirstModifyPhone)
            })
        }

        fun reportBindWechat(isSuccess: Boolean, failReason: String) {
            val isFirstModifyPhone = SPUtils.getInstance().getBoolean("isFirstModifyPhone", true)
            SPUtils.getInstance().put("isFirstModifyPhone", false)
            onEvent("bind_wechat_number", JSONObject().apply {
                // The static WXEntryActivity.sPending flag picks the source: true gives
                // "page_account" and false gives "page_login".
                put("module_source", if (WXEntryActivity.sPending) "page_account" else "page_login")
                put("dortevo_is_success", isSuccess)
                put("fail_reason", failReason)
                put("is_first", isFirstModifyPhone)
            })
        }

        fun reportBindPhone(fromAccount: Boolean, isSuccess: Boolean, failReason: String) {
            // This key belongs to phone binding only, so it is independent of the flag shared by
            // the modify-phone and WeChat events.
            val isFirstBindPhone = SPUtils.getInstance().getBoolean("isFirstBindPhone", true)
            SPUtils.getInstance().put("isFirstBindPhone", false)
            onEvent("bind_phone_number", JSONObject().apply {
                put("module_source", if (fromAccount) "page_account" else "page_login")
                put("dortevo_is_success", isSuccess)
                put("fail_reason", failReason)
                put("is_first", isFirstBindPhone)
            })
        }

        /**
         * This goes through trackEvent, so the event carries no properties and is not posted to
         * the backend.
         */
        fun reportCoffeeDownloadShow() {
            trackEvent("coffee_download_show")
        }

        fun reportCoffeeDownloadClick() {
            trackEvent("coffee_download_click")
        }

        fun reportMyAccountClick(buttonName: String) {
            onEvent("my_account_click", JSONObject().apply {
                put("button_name", buttonName)
            })
        }

        fun reportClickAd(info: Int) {
            onEvent("click_ad", JSONObject().apply {
                put("today_process", info)
            })
        }

        /**
         * The label combines the two flags: expired=true with is_buy=false gives
         * "nopurchase_expired", and expired=false with is_buy=true gives "purchased_noexpired".
         */
        fun getUserType(): String {
            return if (BaseInfo.expired) {
                if (BaseInfo.is_buy) "purchased_expired" else "nopurchase_expired"
            } else {
                if (BaseInfo.is_buy) "purchased_noexpired" else "nopurchase_noexpired"
            }
        }

        /**
         * Success and both failure variants share the "start_results" event and the same base
         * fields, and success sends fail_reason as an empty string.
         */
        fun reportStartSuccess() {
            onEvent("start_results", JSONObject().apply {
                put("dortevo_is_success", true)
                put("fail_reason", "")
                put("member_type", if (BaseInfo.package_id == 24) "bussiness" else "basic")
                put("start_type", getUserType())
                put("is_today_register", BaseInfo.is_today_register)
                put("is_pay_user", BaseInfo.is_buy)
            })
        }

        fun reportStartFailure(failReason: String) {
            onEvent("start_results", JSONObject().apply {
                put("dortevo_is_success", false)
                put("fail_reason", failReason)
                put("member_type", if (BaseInfo.package_id == 24) "bussiness" else "basic")
                put("start_type", getUserType())
                put("is_today_register", BaseInfo.is_today_register)
                put("is_pay_user", BaseInfo.is_buy)
            })
        }

        /**
         * This matches reportStartFailure but adds fail_reason_detail to the payload.
         */
        fun reportStartFailureDetail(failReason: String, fail_reason_detail: String) {
            onEvent("start_results", JSONObject().apply {
                put("dortevo_is_success", false)
                put("fail_reason", failReason)
                put("member_type", if (BaseInfo.package_id == 24) "bussiness" else "basic")
                put("start_type", getUserType())
                put("is_today_register", BaseInfo.is_today_register)
                put("fail_reason_detail", fail_reason_detail)
                put("is_pay_user", BaseInfo.is_buy)
            })
        }

        fun reportAdClick() {
            trackEvent("ad_click")
        }

        /**
         * The event is named "my_app_start", and the caller's startChannel is its only property.
         */
        fun reportAppStart(startChannel: String) {
            onEvent("my_app_start", JSONObject().apply {
                put("start_channel", startChannel)
            })
        }

        /**
         * Builds the InitConfig from the app id and BaseInfo.app_channel_name and points it at a
         * fixed collection domain. It enables A/B, auto start, H5 collection and auto-tracking,
         * then initialises and starts the SDK.
         */
        fun initSdk(context: Context, activity: Activity?) {
            val config = InitConfig("YOUR_APP_ID", BaseInfo.app_channel_name)
            config.setUriConfig(UriConfig.createByDomain("https://gator.volces.com", null))
            config.setAbEnable(true)
            config.setAutoStart(true)
            // This is a static setting on AppLog, applied before init.
            AppLog.setEncryptAndCompress(true)
            // SDK log output is turned off here, yet a logger that forwards to _logMessage is
            // still installed.
            config.setLogEnable(false)
            config.setLogger { s: String?, throwable: Throwable? ->
                _logMessage(
                    s!!, throwable
                )
            }
            // Language and region are fixed to Chinese settings rather than taken from the device.
            config.setLanguage("zh-cn")
            config.setRegion("cn")
            config.setH5CollectEnable(true)
            config.setAutoTrackEnabled(true)


            // The three-argument init is used only when an Activity is supplied, and the
            // two-argument form is used otherwise.
            if (activity != null) {
                AppLog.init(context, config, activity)
            } else {
                AppLog.init(context, config)
            }

            // start runs after init, and the header info below is applied once the SDK has
            // started.
            AppLog.start()

            // These properties are passed after the calls above have run. MyAndroidId takes its
            // value from BaseInfo.getMac.
            val ttProperties = HashMap<String, Any>()
            // MyStaticChannel repeats the channel name given to InitConfig, and MyAndroid is
            // always true.
            ttProperties.put("MyStaticChannel", BaseInfo.app_channel_name)
            ttProperties.put("MyAndroid", true)
            val androidId = BaseInfo.getMac()
            ttProperties.put("MyAndroidId", androidId)
            AppLog.setHeaderInfo(ttProperties)
        }

        // 用户行为
        fun trackEvent(name: String) {
            // A bare event name goes only to AppLog.onEventV3, with no properties and no backend post.
            AppLog.onEventV3(name)
        }

        // 自定义事件
        fun onEvent(event: String, dataBody: JSONObject) {
            // The same payload goes to both AppLog.onEventV3 and the backend post below.
            AppLog.onEventV3(event, dataBody)
            // The SDK call above has already run, so the result of this backend post does not
            // affect it. onSuccess only defers to the base callback, and onError takes no action.
            WebAPI.postEvent(event, dataBody, object : CallebexWebAPI.CallebexCallback() {
                override fun onSuccess(result: String) {
                    super.onSuccess(result)
                }

                override fun onError(ex: Throwable, isOnCallback: Boolean) {

                }
            })
        }

        /**
         * 举报延迟
         */
        fun reportDelayInfo(abcDelayInfo: AbcDelayInfo) {
            // The bean is serialized with Gson and parsed back into a JSONObject, so the event
            // keys are AbcDelayInfo's Gson field names.
            onEvent("delay_report", JSONObject(GsonUtils.toJson(abcDelayInfo)))
        }
    }
}
