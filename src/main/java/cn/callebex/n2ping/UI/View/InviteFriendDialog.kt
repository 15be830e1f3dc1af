package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.callebex.n2ping.BaseClass.BaseInfo

import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.f_2
import com.dortevo.lphone.R

import popup.setBottomPopupAnimation

import razerdp.basepopup.BasePopupWindow

/**
 * Opens with the bottom animation and sets no width, unlike the centered dialogs.
 */
class InviteFriendDialog(
    context: Context,
    private val onConfirmClickListener: () -> Unit
) : BasePopupWindow(context) {

    init {
        setBottomPopupAnimation(this)
    }

    /**
     * The caller's callback runs before f_2.a gets BaseInfo.share_domain, then k().
     */
    private fun onShareWechatClick(view: View) {
        onConfirmClickListener()
        f_2.a(BaseInfo.share_domain)
        k()
    }

    private fun onCloseClick(view: View) {
        k()
    }

    /**
     * The toast is shown before f_2.a is called with share_domain.
     */
    private fun onCopyClick(view: View) {
        ToastUtils.s("已复制链接到剪切板")
        f_2.a(BaseInfo.share_domain)
        k()
    }

    override fun A(): View = View.inflate(o(), R.layout.dialog_invite_friend, null)

    /**
     * The title and both message lines are read from BaseInfo each time x() runs. Null fields
     * leave the views empty.
     */
    override fun x(): Boolean {
        val rootView = n()
        rootView.findViewById<TextView>(R.id.tvTitle).text = BaseInfo.share_tips
        rootView.findViewById<TextView>(R.id.tvMessage1).text = BaseInfo.share_content_header
        rootView.findViewById<TextView>(R.id.tvMessage2).text = BaseInfo.share_content
        rootView.findViewById<TextView>(R.id.tvGoWechat).setOnClickListener(this::onShareWechatClick)
        rootView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        rootView.findViewById<TextView>(R.id.tvCopy).setOnClickListener(this::onCopyClick)
        return super.x()
    }
}
