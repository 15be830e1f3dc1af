/*
 * Binds FeedbackSubmitSuccessActivity's two buttons and reward text the way ButterKnife expects.
 * The constructor finds each required view, casts it to its field type, and routes both buttons'
 * debounced clicks to onViewClicked. unbind clears those fields and listeners, and a second call
 * throws.
 */
package cn.callebex.n2ping.UI.Activity.feedback;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import cn.callebex.n2ping.R;

public class FeedbackSubmitSuccessActivity_ViewBinding implements Unbinder {
  private FeedbackSubmitSuccessActivity target;

  private View backView;

  private View shareFriendView;

  /**
   * Throws if any bound id is missing from the source view. The button views are kept in fields so
   * unbind can detach their listeners.
   */
  public FeedbackSubmitSuccessActivity_ViewBinding(final FeedbackSubmitSuccessActivity target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.bt_back, "field 'btBack' and method 'onViewClicked'");
    target.btBack = (Button) Utils.castView(view, R.id.bt_back, "field 'btBack'", Button.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.tvRewardTime = (TextView) Utils.findRequiredViewAsType(source, R.id.tv_reward_time, "field 'tvRewardTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.bt_share_friend, "field 'btShareFriend' and method 'onViewClicked'");
    target.btShareFriend = (Button) Utils.castView(view, R.id.bt_share_friend, "field 'btShareFriend'", Button.class);
    shareFriendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  /**
   * Detaches both listeners and nulls every field, so the activity and views are no longer
   * referenced from here.
   */
  @Override
  public void unbind() {
    FeedbackSubmitSuccessActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btBack = null;
    target.tvRewardTime = null;
    target.btShareFriend = null;

    backView.setOnClickListener(null);
    backView = null;
    shareFriendView.setOnClickListener(null);
    shareFriendView = null;
  }
}
