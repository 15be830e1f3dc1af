/*
 * Connects LastSpeedDetailActivity's annotated fields to views found under the given source view.
 * A missing id or wrong view type fails with the quoted field name. It also attaches a debounced
 * listener on the close icon that calls onCloseClick. unbind undoes this once: it nulls every
 * field and detaches the listener, and it throws if called a second time.
 */
package cn.callebex.n2ping.UI.Activity;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import cn.callebex.n2ping.R;

import com.github.mikephil.charting.charts.LineChart;

public class LastSpeedDetailActivity_ViewBinding implements Unbinder {
  private LastSpeedDetailActivity target;

  /**
   * Kept so that unbind can remove the click listener attached here.
   */
  private View closeView;

  public LastSpeedDetailActivity_ViewBinding(final LastSpeedDetailActivity target, View source) {
    this.target = target;

    View view;
    target.tvStartDate = Utils.findRequiredViewAsType(source, R.id.tv_start_date, "field 'tvStartDate'", TextView.class);
    target.tvStartTime = Utils.findRequiredViewAsType(source, R.id.tv_start_time, "field 'tvStartTime'", TextView.class);
    target.tvSpeedTime = Utils.findRequiredViewAsType(source, R.id.tv_speed_time, "field 'tvSpeedTime'", TextView.class);
    target.tvEndDate = Utils.findRequiredViewAsType(source, R.id.tv_end_date, "field 'tvEndDate'", TextView.class);
    target.tvEndTime = Utils.findRequiredViewAsType(source, R.id.tv_end_time, "field 'tvEndTime'", TextView.class);
    target.tvDownFlow = Utils.findRequiredViewAsType(source, R.id.tv_down_flow, "field 'tvDownFlow'", TextView.class);
    target.tvUpFlow = Utils.findRequiredViewAsType(source, R.id.tv_up_flow, "field 'tvUpFlow'", TextView.class);
    target.lcChart = Utils.findRequiredViewAsType(source, R.id.lc_chart, "field 'lcChart'", LineChart.class);
    target.llEndTime = Utils.findRequiredViewAsType(source, R.id.ll_end_time, "field 'llEndTime'", LinearLayout.class);
    target.tvAveargeSpeed = Utils.findRequiredViewAsType(source, R.id.tv_avearge_speed, "field 'tvAveargeSpeed'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_close, "method 'onCloseClick'");
    closeView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap calls onCloseClick
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
  }

  @Override
  public void unbind() {
    LastSpeedDetailActivity target = this.target;
    // A second call finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvStartDate = null;
    target.tvStartTime = null;
    target.tvSpeedTime = null;
    target.tvEndDate = null;
    target.tvEndTime = null;
    target.tvDownFlow = null;
    target.tvUpFlow = null;
    target.lcChart = null;
    target.llEndTime = null;
    target.tvAveargeSpeed = null;

    // The listener is detached before the reference is dropped, so the view no longer holds a
    // callback into the activity.
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
