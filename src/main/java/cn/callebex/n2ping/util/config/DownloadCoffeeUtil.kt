/*
 * Fetches per-store download links and opens the one that matches the app's distribution channel.
 * download decodes the server reply and, when code is 0, replaces the shared
 * appInfoData.downloadConfigBean with the parsed data object. Any other code, or an error
 * callback, leaves the existing bean untouched. openDownloadPage picks one field of that bean by
 * BaseInfo.app_channel_name and hands it to UrlOpener. The links it opens are therefore current
 * only after a download call has completed successfully.
 */
package cn.callebex.n2ping.util.config

import android.content.Context
import android.util.Log
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.bean.DownloadConfigBean
import cn.callebex.n2ping.util.CallebexWebAPI
import cn.callebex.n2ping.util.N2pingApplication
import com.blankj.utilcode.util.GsonUtils
import util.core.JsonDecoder
import org.json.JSONObject
import web.UrlOpener

object DownloadCoffeeUtil {

    fun download() {
        WebAPI.getCoffeeDownloadLink(object : CallebexWebAPI.CallebexCallback() {
            override fun onSuccess(result: String) {
                val decodeJson = JsonDecoder.decodeJson(result)
                if (decodeJson.getInt("code") == 0) {
                    val data: JSONObject = decodeJson.getJSONObject("data")

                    // The whole bean is swapped rather than merged, so a field absent from the
                    // server data does not keep its earlier value.
                    N2pingApplication.appInfoData.downloadConfigBean = GsonUtils.fromJson<DownloadConfigBean>(
                        data.toString(),
                        DownloadConfigBean::class.java
                    )

                }
            }

            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                Log.d("DownloadCoffeeUtil", "onError: $ex")
            }
        })
    }

    /**
     * Reads whatever downloadConfigBean holds now, so before download succeeds the links are
     * those of its initial value.
     */
    fun openDownloadPage(context: Context) {
        // Matching is an exact, case-sensitive string comparison. Any name outside the six listed,
        // e.g. "Google", falls through to the normal link.
        when (BaseInfo.app_channel_name) {
            "google" -> {
                UrlOpener.openUrl(context, N2pingApplication.appInfoData.downloadConfigBean.google)
            }

            "yyb" -> {
                UrlOpener.openUrl(context, N2pingApplication.appInfoData.downloadConfigBean.yyb)
            }

            "huawei" -> {
                UrlOpener.openUrl(context, N2pingApplication.appInfoData.downloadConfigBean.huawei)
            }

            "xiaomi" -> {
                UrlOpener.openUrl(context, N2pingApplication.appInfoData.downloadConfigBean.xiaomi)
            }

            "oppo" -> {
                UrlOpener.openUrl(context, N2pingApplication.appInfoData.downloadConfigBean.oppo)
            }

            "vivo" -> {
                UrlOpener.openUrl(context, N2pingApplication.appInfoData.downloadConfigBean.vivo)
            }

            else -> {
                UrlOpener.openUrl(context, N2pingApplication.appInfoData.downloadConfigBean.normal)
            }
        }
    }
}
