/*
 * Shows a rating-reason dialog that cannot be cancelled by the back key or by outside taps. It
 * offers one button per entry of BaseInfo.feedback_star_reasons, for a star value passed in by the
 * caller. Tapping a reason dismisses this dialog and stores false for "is_show_evaluation_dialog"
 * in preferences. It then shows a follow-up dialog with an OK button and submits the star and the
 * reason id through WebAPI.submitFeedbackStar.
 */
package cn.callebex.n2ping.UI.View;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.DensityUtil;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 评价原因弹窗
public class StarEvaluationDialog extends Dialog {


    public StarEvaluationDialog(Context context, int star) {
        this(context, R.style.dialog_spinner, star);
    }

    /**
     * Each array entry needs an int "id" and a string "reason". Entries that fail to parse are
     * skipped with a stack trace. Each reason button is 170 by 35 dp, centered horizontally, with
     * a 10 dp gap above it.
     */
    public StarEvaluationDialog(@NonNull Context context, int theme, int star) {
        super(context, theme);
        setContentView(R.layout.star_evaluation_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        LinearLayout layout = findViewById(R.id.layout);
        JSONArray array = BaseInfo.feedback_star_reasons;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject option = array.getJSONObject(i);
                // The id is final so that each button's listener captures the id of its own entry.
                final int reasonId = option.getInt("id");
                String reason = option.getString("reason");
                TextView textView = new TextView(context);
                textView.setText(reason);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setTextColor(getContext().getResources().getColor(R.color.black_text));
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundResource(R.drawable.shape_radius_gray_2_bg);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StarEvaluationDialog.this.dismiss();
                        // commit writes the preference synchronously, so the flag is stored before
                        // the follow-up dialog and the request start.
                        N2pingApplication.prefsEditor.putBoolean("is_show_evaluation_dialog", false).commit();
                        showConfirmDialog();
                        // 提交弹窗内容
                        WebAPI.submitFeedbackStar(star, reasonId, new CallebexWebAPI.CallebexCallback());
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        DensityUtil.dp2px(context, 170), DensityUtil.dp2px(context, 35));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = DensityUtil.dp2px(context, 10);
                layout.addView(textView, params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 二次弹窗
    private void showConfirmDialog() {
        // Builds a separate plain Dialog from open_afterwards_dialog. With back and outside taps
        // disabled, its btn_ok is the way shown here to close it.
        final Dialog dialog = new Dialog(getContext(), R.style.dialog_spinner);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        View rootView = View.inflate(getContext(), R.layout.open_afterwards_dialog, null);
        rootView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(rootView);
        dialog.show();
    }
}
