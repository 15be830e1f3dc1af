/*
 * Shows a full-width dialog anchored to the bottom of the screen, with an OK view and a Cancel
 * view whose clicks go to an optional ChoiceListener along with the dialog itself. Clicks read the
 * callback field at the moment they happen, so the listener can be set or replaced at any time
 * after construction.
 */
package cn.callebex.n2ping.UI.View;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.callebex.n2ping.R;

public class ChoiceDialog extends Dialog {


    /**
     * Neither click dismisses the dialog, so implementations decide whether to dismiss the dialog
     * they receive.
     */
    public  interface ChoiceListener {
        public void onPositiveClick(ChoiceDialog dialog);
        public void onNegativeClick(ChoiceDialog dialog);
    }

    ChoiceListener callback;

    /**
     * Uses the app's dialog style as the default theme.
     */
    public ChoiceDialog(Context context) {
        this(context, R.style.dialog);
    }

    public void setCallback(ChoiceListener callback) {
        this.callback = callback;
    }

    public ChoiceDialog(Context context, int themeId) {
        super(context, themeId);

        setContentView(R.layout.dialog_choice_layout);
        findViewById(R.id.tv_ok_choice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before setCallback is called do nothing.
                if (callback != null) {
                    callback.onPositiveClick(ChoiceDialog.this);
                }
            }
        });
        findViewById(R.id.tv_cancel_choice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onNegativeClick(ChoiceDialog.this);
                }
            }
        });

        // Back presses and taps outside close the dialog without calling either listener method.
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);
        Window wnd = this.getWindow();
        android.view.WindowManager.LayoutParams lp = wnd.getAttributes();
        // Bottom gravity and match-parent width make a bottom sheet; the changed attributes take
        // effect only once they are written back with setAttributes.
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wnd.setAttributes(lp);
    }
}
