/*
 * Shows a non-cancelable consent dialog whose message carries three colored links. Its OK and
 * Cancel buttons report to an optional ConsentListener before closing. Everything is built in
 * init, so the views and spans exist right after construction. Each link starts another screen
 * from the given context.
 */
package cn.callebex.n2ping.UI.View

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import span.SpanStyle
import span.TextSpanBuilder

import cn.callebex.n2ping.BaseClass.BaseString
import cn.callebex.n2ping.UI.Activity.BrowserActivity

import com.dortevo.lphone.R

import launcher.DownloadLauncher

class PrivacyPolicyDialog(context: Context, private val listener: ConsentListener?) :
    Dialog(context, R.style.PrivacyDialog) {

    /**
     * Exactly one of these is called per button tap. With a null listener, both buttons just
     * dismiss.
     */
    interface ConsentListener {
        fun onConfirm()
        fun onCancel()
    }

    init {
        setContentView(R.layout.dialog_privacy_policy)
        findViewById<TextView>(R.id.tvOk).setOnClickListener(this::onConfirmClick)
        findViewById<TextView>(R.id.tvCancel).setOnClickListener(this::onCancelClick)

        // Make the three linked parts of the message clickable
        TextSpanBuilder(findViewById<TextView>(R.id.tvMsg), this.context.getString(R.string.privacy_policy_msg))
            .addSpan(
                SpanStyle()
                    .setColor(this.context.resources.getColor(R.color.privacy_link))
                    .setOnClickListener { openUserProtocol(context, it) }
            )
            .addSpan(
                SpanStyle()
                    .setColor(this.context.resources.getColor(R.color.privacy_link))
                    .setOnClickListener { openPrivacyPolicy(context, it) }
            )
            .addSpan(
                SpanStyle()
                    .setColor(this.context.resources.getColor(R.color.privacy_link))
                    .setOnClickListener { openChildrenPolicy(context, it) }
            )
            .build()
        // Because of these settings, the user can leave only by tapping OK or Cancel.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    private fun onConfirmClick(view: View) {
        listener?.onConfirm()
        dismiss()
    }

    private fun onCancelClick(view: View) {
        listener?.onCancel()
        dismiss()
    }

    /**
     * Starts BrowserActivity with the user protocol address under the "url" extra key.
     * openPrivacyPolicy uses the same key.
     */
    private fun openUserProtocol(context: Context, view: View) {
        val intent = Intent(context, BrowserActivity::class.java)
        intent.putExtra("url", BaseString.H5_User_Protocol)
        context.startActivity(intent)
    }

    private fun openPrivacyPolicy(context: Context, view: View) {
        val intent = Intent(context, BrowserActivity::class.java)
        intent.putExtra("url", BaseString.H5_Privacy)
        context.startActivity(intent)
    }

    /**
     * Unlike the other two links, this one does not start BrowserActivity. It hands the address to
     * DownloadLauncher.launch.
     */
    private fun openChildrenPolicy(context: Context, view: View) {
        DownloadLauncher.launch(context, BaseString.H5_Children_Policy)
    }
}
