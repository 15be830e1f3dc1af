package cn.callebex.n2ping.util

import android.content.Context
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.UI.Activity.LoadingDialog
import cn.callebex.n2ping.WebAPI.WebAPI
import com.aliyun.aliyunface.api.ZIMFacade
import com.aliyun.aliyunface.api.ZIMFacadeBuilder
import com.aliyun.aliyunface.api.ZIMResponse
import com.blankj.utilcode.util.ToastUtils
import util.core.JsonDecoder

/**
 * 实名认证系统工具类
 */
object IdentityTool {

    /**
     * 读取设备信息
     * @param context Context
     * @return String
     */
    fun readMetaInfo(context: Context): String {
        return ZIMFacade.getMetaInfos(context)
    }

    /**
     * 开始认证
     * @param context Context
     * @param certifyId String
     */
    fun startVerify(context: Context, certifyId: String, callback: (Boolean) -> Unit) {
        // The loading dialog is shown before verify and dismissed only inside the queryCertify
        // callbacks below.
        val facade = ZIMFacadeBuilder.create(context);
        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()
        facade.verify(certifyId, true) { response ->
            onVerifyResponse(certifyId, callback, loadingDialog, response)
        }
    }

    /**
     * On SDK code 1000 the server certify result is queried, with one retry on error.
     * callback(true) comes only from a query the server answers with code 0. The expression value
     * of either branch is the return value.
     */
    private fun onVerifyResponse(
        certifyId: String,
        callback: (Boolean) -> Unit,
        loadingDialog: LoadingDialog,
        response: ZIMResponse?
    ) = if (response != null && 1000 == response.code) {
        WebAPI.queryCertify(certifyId, BaseInfo.uid, object : CallebexWebAPI.CallebexCallback() {
            override fun onSuccess(result: String?) {
                super.onSuccess(result)
                loadingDialog.dismiss()
                val passed = JsonDecoder.decodeJson(result)?.optInt("code", -1) == 0
                ToastUtils.showShort(if (passed) "认证成功" else "认证失败")
                callback(passed)
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                // One retry of the same query; only a second error reports failure.
                WebAPI.queryCertify(certifyId, BaseInfo.uid, object : CallebexWebAPI.CallebexCallback() {
                    override fun onSuccess(result: String?) {
                        super.onSuccess(result)
                        loadingDialog.dismiss()
                        val passed = JsonDecoder.decodeJson(result)?.optInt("code", -1) == 0
                        ToastUtils.showShort(if (passed) "认证成功" else "认证失败")
                        callback(passed)
                    }

                    override fun onError(ex: Throwable, isOnCallback: Boolean) {
                        loadingDialog.dismiss()
                        ToastUtils.showShort("认证web异常:$ex")
                        callback(false)
                    }
                })

            }

        })
        true

    } else {

        // Even after a failed or null SDK response, the server is still queried, and only its
        // answer calls back: true when it passed the check.
        WebAPI.queryCertify(certifyId, BaseInfo.uid, object : CallebexWebAPI.CallebexCallback() {
            override fun onSuccess(result: String?) {
                super.onSuccess(result)
                loadingDialog.dismiss()
                callback(JsonDecoder.decodeJson(result)?.optInt("code", -1) == 0)
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                loadingDialog.dismiss()
                callback(false)
            }
        })
        ToastUtils.showShort("认证失败,${response?.code}  ${response?.reason}")
        true
    }
}
