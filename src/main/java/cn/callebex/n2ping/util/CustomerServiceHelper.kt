/*
 * Sends callers to customer service by handing one fixed web address and their context to
 * DownloadLauncher.openUrl.
 */
package cn.callebex.n2ping.util

import android.content.Context
import launcher.DownloadLauncher

/**
 * 应用内客服入口工具类
 * 负责统一跳转到企业微信客服。
 */
object CustomerServiceHelper {

    private const val CUSTOMER_SERVICE_QR_URL = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"

    fun openCustomerService(context: Context) {
        DownloadLauncher.openUrl(context, CUSTOMER_SERVICE_QR_URL)
    }
}
