/*
 * A modal loading dialog with its own style and layout. Back presses and outside touches cannot
 * close it, so whoever shows it must call dismiss.
 */
package cn.callebex.n2ping.UI.Activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.callebex.n2ping.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog (Context context) {
        super(context, R.style.loading_dialog_style);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_loading_dialog);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }
}
