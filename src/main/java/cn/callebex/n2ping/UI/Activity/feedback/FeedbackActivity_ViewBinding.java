/*
 * Binds FeedbackActivity's view fields and click handlers in the form ButterKnife expects. The
 * constructor looks up each required view in the source view, casts it and assigns it to the
 * activity field. The back and submit buttons get debounced listeners that call onViewClicked.
 * unbind reverses all of this and may run only once.
 */
package cn.callebex.n2ping.UI.Activity.feedback;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import cn.callebex.n2ping.R;

public class FeedbackActivity_ViewBinding implements Unbinder {
  private FeedbackActivity target;

  /**
   * Kept so unbind can remove the click listener it set.
   */
  private View backView;

  private View submitView;

  /**
   * Utils.findRequiredView throws if an id is absent from the source view, so the layout must
   * contain every bound id. Each button view is stored before its listener is attached.
   */
  public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.bt_back, "field 'btBack' and method 'onViewClicked'");
    target.btBack = Utils.castView(view, R.id.bt_back, "field 'btBack'", Button.class);
    backView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, which prevents duplicate submits from
    // fast double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.rvQuestionTag = Utils.findRequiredViewAsType(source, R.id.rv_question_tag, "field 'rvQuestionTag'", RecyclerView.class);
    target.etSuggestion = Utils.findRequiredViewAsType(source, R.id.et_suggestion, "field 'etSuggestion'", EditText.class);
    target.rbFeedback = Utils.findRequiredViewAsType(source, R.id.rb_feedback, "field 'rbFeedback'", RatingBar.class);
    view = Utils.findRequiredView(source, R.id.bt_submit, "field 'btSubmit' and method 'onViewClicked'");
    target.btSubmit = Utils.castView(view, R.id.bt_submit, "field 'btSubmit'", Button.class);
    submitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.llAfterClickRating = Utils.findRequiredViewAsType(source, R.id.ll_after_click_rating, "field 'llAfterClickRating'", LinearLayout.class);
    target.tvFeedbackBotoom1 = Utils.findRequiredViewAsType(source, R.id.tv_feedback_botoom1, "field 'tvFeedbackBotoom1'", TextView.class);
    target.tvFeedbackBotoom2 = Utils.findRequiredViewAsType(source, R.id.tv_feedback_botoom2, "field 'tvFeedbackBotoom2'", TextView.class);
    target.llNotFiveRating = Utils.findRequiredViewAsType(source, R.id.ll_not_five_rating, "field 'llNotFiveRating'", LinearLayout.class);
    target.tvQuestionTitle = Utils.findRequiredViewAsType(source, R.id.tv_question_title, "field 'tvQuestionTitle'", TextView.class);
  }

  /**
   * A second call throws because target is already null. Nulling the fields and listeners releases
   * the activity and its views.
   */
  @Override
  public void unbind() {
    FeedbackActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btBack = null;
    target.rvQuestionTag = null;
    target.etSuggestion = null;
    target.rbFeedback = null;
    target.btSubmit = null;
    target.llAfterClickRating = null;
    target.tvFeedbackBotoom1 = null;
    target.tvFeedbackBotoom2 = null;
    target.llNotFiveRating = null;
    target.tvQuestionTitle = null;

    backView.setOnClickListener(null);
    backView = null;
    submitView.setOnClickListener(null);
    submitView = null;
  }
}
