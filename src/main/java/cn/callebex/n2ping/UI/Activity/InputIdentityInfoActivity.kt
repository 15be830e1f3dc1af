/*
 * Collects a real name and identity number and sends them, with device meta information and the
 * current uid, to the certification init call. On a zero code it hands the returned certify_id to
 * IdentityTool.startVerify, and the activity finishes once verification reports back, whatever the
 * outcome. A nonzero code or an error leaves the user on the form with a toast. A loading dialog
 * covers the request.
 */
package cn.callebex.n2ping.UI.Activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.callebex.n2ping.BaseClass.BaseActivity
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.WebAPI.WebAPI
import cn.callebex.n2ping.util.IdentityTool
import cn.callebex.n2ping.util.CallebexWebAPI
import com.blankj.utilcode.util.ToastUtils
import com.dortevo.lphone.R
import util.core.JsonDecoder
import java.util.LinkedHashMap

class InputIdentityInfoActivity : BaseActivity() {
    val views: MutableMap<Int, View> = LinkedHashMap()

    companion object

    // Looks a view up once and keeps it for later calls.
    fun findCachedView(id: Int): View? {
        var view = views[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                views[id] = view
            }
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avt_input_identity_info)
        (findCachedView(R.id.tvConfirm) as TextView).setOnClickListener {
            val realName = (findCachedView(R.id.etName) as EditText).text.toString()
            val idNumber = (findCachedView(R.id.etIdentityCode) as EditText).text.toString()
            val metaInfo = IdentityTool.readMetaInfo(this)
            val loadingDialog = LoadingDialog(this)
            // Shown before the request and dismissed in both onError and onSuccess, so each tap
            // opens a new dialog that its own callback closes.
            loadingDialog.show()
            WebAPI.certifyInit(
                    realName,
                    idNumber,
                    metaInfo,
                    BaseInfo.uid,
                    object : CallebexWebAPI.CallebexCallback() {
                        override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                            ToastUtils.showShort("${ex.toString()}")
                            loadingDialog.dismiss()
                        }

                        override fun onSuccess(result: String?) {
                            super.onSuccess(result)
                            // The reply is read as a JSON object with an integer code; code 0 also
                            // carries data.certify_id, any other code an info string shown beside
                            // it.
                            val jsonObj = JsonDecoder.decodeJson(result)
                            val code = jsonObj.getInt("code")
                            loadingDialog.dismiss()
                            if (code == 0) {
                                val data = jsonObj.getJSONObject("data")
                                val certifyId = data.getString("certify_id")
                                // Both results of the verification finish this screen; the boolean
                                // only tells which branch runs.
                                IdentityTool.startVerify(this@InputIdentityInfoActivity, certifyId) {
                                    if (it) {
                                        this@InputIdentityInfoActivity.finish()
                                    } else {
                                        this@InputIdentityInfoActivity.finish()
                                    }
                                }
                            } else {
                                ToastUtils.showShort("code:${code} info:${jsonObj.getString("info")}")
                            }
                        }
                    }
            )
        }
    }
}
