package cn.callebex.n2ping.UI.View

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.callebex.n2ping.BaseClass.BaseInfo

import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.dortevo.lphone.R

import app.popup.setBottomPopupAnimation

import razerdp.basepopup.BasePopupWindow

/**
 * Opens with the bottom animation and sets no width, unlike the centered dialogs.
 */
class InviteFriendDialog(
    context: Context,
    private val onConfirmClickListener: () -> Unit
) : BasePopupWindow(context) {

    init {
        setContentView(onCreateContentView())
        setBottomPopupAnimation()
    }

    fun show() = showPopupWindow()

    /**
     * The caller's callback runs before share_domain is copied, then the popup is dismissed.
     */
    private fun onShareWechatClick(view: View) {
        onConfirmClickListener()
        ClipboardUtils.copyText(BaseInfo.share_domain)
        dismiss()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    /**
     * The toast is shown before share_domain is copied.
     */
    private fun onCopyClick(view: View) {
        ToastUtils.showShort("已复制链接到剪切板")
        ClipboardUtils.copyText(BaseInfo.share_domain)
        dismiss()
    }

    fun onCreateContentView(): View = View.inflate(context, R.layout.dialog_invite_friend, null)

    /**
     * The title and both message lines are read from BaseInfo each time the popup is about to show. Null fields
     * leave the views empty.
     */
    override fun onBeforeShow(): Boolean {
        val rootView = contentView
        rootView.findViewById<TextView>(R.id.tvTitle).text = BaseInfo.share_tips
        rootView.findViewById<TextView>(R.id.tvMessage1).text = BaseInfo.share_content_header
        rootView.findViewById<TextView>(R.id.tvMessage2).text = BaseInfo.share_content
        rootView.findViewById<TextView>(R.id.tvGoWechat).setOnClickListener(this::onShareWechatClick)
        rootView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this::onCloseClick)
        rootView.findViewById<TextView>(R.id.tvCopy).setOnClickListener(this::onCopyClick)
        return super.onBeforeShow()
    }
}
