/*
 * Holds the current user's link state for Alipay, WeChat, QQ and phone, plus a version-overflow
 * flag, as process-wide singleton state. refresh fires two independent requests. One posts the
 * overflow boolean into LiveData for observers, and the other writes the four statuses through the
 * setters. updateLinkedStatus can also fill the statuses from an already parsed JSONObject.
 */
package cn.callebex.n2ping.UI.model

import androidx.lifecycle.MutableLiveData
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.util.CallebexWebAPI
import org.json.JSONException
import org.json.JSONObject
import util.core.JsonDecoder

object MainModel {

    /**
     * The flag starts as false, so observers see false until the version upload answers.
     */
    private val overflowData = MutableLiveData(false)

    /**
     * A status of 1 is the value isAnyUnbound checks for. All four start at 1, so isAnyUnbound
     * returns true before any response arrives.
     */
    private var alipayStatus = 1
    private var wechatStatus = 1
    private var qqStatus = 1
    private var phoneStatus = 1

    /**
     * Example: alipay 0, wechat 0, qq 1 and phone 0 give true. Only when none of the four equals 1
     * does it return false.
     */
    fun isAnyUnbound(): Boolean {
        return qqStatus == 1 || wechatStatus == 1 ||phoneStatus == 1 || alipayStatus == 1
    }
    fun getVersionUserNumIsOverflow(){
        WebAPI.uploadClientVersion(BaseInfo.uid, object : CallebexWebAPI.CallbackAndResolveData() {
            override fun onGetData(data: com.alibaba.fastjson.JSONObject) {
                // postValue allows the value to be set from a callback thread, and observers
                // receive it on the main thread.
                getOverflowData().postValue(data.getBoolean("overflow"))
            }
        })
    }

    fun getOverflowData(): MutableLiveData<Boolean> {
        return overflowData
    }

    fun refresh() {
        getVersionUserNumIsOverflow()
        // The two requests are not ordered against each other, so either may finish first.
        requestLinkedSns()
    }


    fun requestLinkedSns() {
        val uid = BaseInfo.uid
        WebAPI.getLinkedSns(WebAPI.buildUidLanguagePayload(uid.toInt()), object : CallebexWebAPI.CallebexCallback() {
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                super.onError(ex, isOnCallback)
            }

            override fun onSuccess(result: String) {
                BaseInfo.app_loading_Dialog?.dismiss()
                val json = JsonDecoder.decodeJson(result)
                try {
                    if (json.getInt("code") == 0) {
                        val linkedSns = json.getJSONObject("data")
                            .optJSONObject("linked_sns")
                        if (linkedSns != null) {
                            // getInt throws if a key is missing, and the catch absorbs the error.
                            // Statuses set before the missing key keep their new values: a reply
                            // without qq updates alipay and wechat but leaves qq and phone
                            // unchanged.
                            setAlipayStatus(linkedSns.getInt("alipay"))
                            setWechatStatus(linkedSns.getInt("wechat"))
                            setQqStatus(linkedSns.getInt("qq"))
                            setPhoneStatus(linkedSns.getInt("phone"))
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun setAlipayStatus(alipayStatus: Int) {
        MainModel.alipayStatus = alipayStatus
    }

    /**
     * Unlike the network path, a missing key here resets that status to 1, and a null object
     * changes nothing.
     */
    fun updateLinkedStatus(json: JSONObject?) {
        if (json != null) {
            alipayStatus = json.optInt("alipay", 1)
            wechatStatus = json.optInt("wechat", 1)
            qqStatus = json.optInt("qq", 1)
            phoneStatus = json.optInt("phone", 1)
        }
    }

    fun setPhoneStatus(phoneStatus: Int) {
        MainModel.phoneStatus = phoneStatus
    }

    fun setQqStatus(qqStatus: Int) {
        MainModel.qqStatus = qqStatus
    }

    fun setWechatStatus(wechatStatus: Int) {
        MainModel.wechatStatus = wechatStatus
    }
}
