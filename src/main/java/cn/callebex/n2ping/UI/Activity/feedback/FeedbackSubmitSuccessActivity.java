/*
 * Confirmation screen shown after feedback is accepted. It displays the "msg" extra and closes
 * when back is pressed.
 */
package cn.callebex.n2ping.UI.Activity.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseActivity;

public class FeedbackSubmitSuccessActivity extends BaseActivity {
    @BindView(R.id.bt_back) Button btBack;
    @BindView(R.id.bt_share_friend) Button btShareFriend;
    @BindView(R.id.tv_reward_time) TextView tvRewardTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_submit_success);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        String msg = intent.getStringExtra("msg");
        // Shows the text passed in the "msg" extra by FeedbackActivity.
        tvRewardTime.setText(msg);
    }

    @OnClick({R.id.bt_back, R.id.bt_share_friend})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // Back simply finishes, returning to whatever screen lies beneath.
            case R.id.bt_back:
                finish();
                break;
        }
    }
}
