/*
 * A confirm dialog that cannot be cancelled and whose two buttons each run a hook from the
 * subclass and then dismiss. Its four texts come from one of two string sets, chosen by
 * BaseInfo.package_id. Subclasses supply onConfirmAction and onCloseAction, and onCreate connects
 * both buttons to them.
 */
package cn.callebex.n2ping.UI.View

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import cn.callebex.n2ping.BaseClass.BaseInfo
import com.dortevo.lphone.R

abstract class BaseConfirmDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    /**
     * This is read once, when the dialog is constructed. A later change to BaseInfo.package_id
     * does not switch the text set of a dialog that already exists.
     */
    private val isSpecialPackage: Boolean = BaseInfo.package_id == 24
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_base_confirm)
        // With cancel disabled, the back key does not close the dialog. Only tvConfirm and tvClose
        // close it.
        setCancelable(false)
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            onConfirmAction()
            dismiss()
        }
        findViewById<TextView>(R.id.tvClose).setOnClickListener {
            onCloseAction()
            dismiss()
        }
        if (isSpecialPackage) {
            findViewById<TextView>(R.id.tvTitle).setText(context.getString(R.string.confirm_content))
            findViewById<TextView>(R.id.tvText).setText(context.getString(R.string.confirm_content_b))
            findViewById<TextView>(R.id.tvText2).setText(context.getString(R.string.confirm_content_b_2))
            findViewById<TextView>(R.id.tvConfirm).setText(context.getString(R.string.go_store_text))
        } else {
            findViewById<TextView>(R.id.tvTitle).setText(context.getString(R.string.success_tips))
            findViewById<TextView>(R.id.tvText).setText(context.getString(R.string.success_content))
            findViewById<TextView>(R.id.tvText2).setText(context.getString(R.string.confirm_server_text))
            findViewById<TextView>(R.id.tvConfirm).setText(context.getString(R.string.goto_network))
        }

    }

    abstract fun onConfirmAction()

    abstract fun onCloseAction()
}
