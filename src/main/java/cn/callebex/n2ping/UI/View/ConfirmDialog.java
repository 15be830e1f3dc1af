/*
 * Shows a confirmation dialog that cannot be cancelled, whose title, blue message text and close
 * view depend on the type passed at construction. Type 1 shows one message and hides the close
 * view. Any other type shows a different message and a visible close view that only dismisses.
 * Tapping the title always dismisses the dialog, and only type 2 then calls the ConfirmListener.
 */
package cn.callebex.n2ping.UI.View;

import span.SpanStyle;
import span.TextSpanBuilder;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.callebex.n2ping.R;

public class ConfirmDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private TextView closeView;
    private ConfirmListener callback;

    public interface  ConfirmListener {
        public void onConfirmed(Dialog dialog);
    }

    /**
     * Applies the app's dialog theme and passes the type through unchanged.
     */
    public ConfirmDialog(Context context, int type) {
        this(context, R.style.ShuTypeil_Layout_Theme_Dialog, type);
    }

    public void setCallback(ConfirmListener callback) {
        this.callback = callback;
    }

    public ConfirmDialog(Context context, int themeId, final int type) {
        super(context, themeId);

        setContentView(R.layout.dialog_confirmation);
        this.titleView = findViewById(R.id.tv_confirmation_title);
        this.messageView = findViewById(R.id.tv_message);
        this.closeView = findViewById(R.id.tv_close);

        // Filled from string resources in either branch before being styled at the end of the
        // constructor.
        String message = "";
        // With the close view hidden, the title is the only way out for type 1.
        if(type == 1) {
            message = getContext().getResources().getString(R.string.exp_not_finish_invest);
            this.titleView.setText(R.string.we_respect);
            this.closeView.setVisibility(View.GONE);
        } else {
            // Every type other than 1 lands here, not just 2, so unknown types get this text with
            // no confirm callback.
            message = getContext().getResources().getString(R.string.go_invest);
            this.titleView.setText(R.string.i_invest);
            this.closeView.setVisibility(View.VISIBLE);
            this.closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // The title acts as the confirm button. The dialog is dismissed first, and the callback,
        // when present, runs after that.
        this.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(callback != null && type == 2) {
                    callback.onConfirmed(ConfirmDialog.this);
                }
            }
        });
        // The whole message is rendered in the theme's blue through a span style instead of a
        // plain setText.
        new TextSpanBuilder(messageView, message).applyStyle(new SpanStyle().setTextColor(getContext().getResources().getColor(R.color.colorBlue))).build();
        // Back and outside taps are disabled, so only the title or, for types other than 1, the
        // close view can close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
