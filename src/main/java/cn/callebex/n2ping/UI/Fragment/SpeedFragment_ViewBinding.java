/*
 * Binds SpeedFragment's views once, at construction, by storing each view found in the source view
 * into a field of the target and wiring five clickable views to the fragment's handler methods.
 * unbind() later clears those fields and detaches the listeners. The target reference and the five
 * kept click views are the only state the two methods share. The source must already contain every
 * listed id, because each lookup is a required one and fails when an id is absent. unbind() can
 * run only once for each binding.
 */
package cn.callebex.n2ping.UI.Fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.callebex.n2ping.R;

/**
 * Fills SpeedFragment's view fields and click handlers from the source view, and unbind() undoes this.
 * The quoted descriptions name the field and method each view serves.
 */
public class SpeedFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind(); a null value is what marks the binding as
     * already cleared.
     */
    private SpeedFragment target;

    /**
     * Views that get click listeners are kept here so unbind() can detach them after the fields are
     * cleared.
     */
    private View speedBeforeClickView;
    private View speedAfterClickView;
    private View satisfiedClickView;
    private View notSatisfiedClickView;
    private View paidTimeClickView;

    /**
     * The source is expected to be the fragment's inflated root view, so every id below can be
     * found in its hierarchy.
     */
    public SpeedFragment_ViewBinding(final SpeedFragment target, View source) {
        this.target = target;

        target.ivSpeedBefore = Utils.findRequiredViewAsType(source, R.id.iv_speed_before, "field 'ivSpeedBefore'", ImageView.class);
        target.ivSpeeding1 = Utils.findRequiredViewAsType(source, R.id.iv_speeding1, "field 'ivSpeeding1'", ImageView.class);
        target.ivSpeeding2 = Utils.findRequiredViewAsType(source, R.id.iv_speeding2, "field 'ivSpeeding2'", ImageView.class);
        target.ivSpeedAfter1 = Utils.findRequiredViewAsType(source, R.id.iv_speed_after1, "field 'ivSpeedAfter1'", ImageView.class);
        target.ivSpeedAfter2 = Utils.findRequiredViewAsType(source, R.id.iv_speed_after2, "field 'ivSpeedAfter2'", ImageView.class);
        // Views that also carry a handler are first fetched as a plain View and then cast for the
        // field, so the same instance can be kept for removing the listener later.
        View speedBeforeView = Utils.findRequiredView(source, R.id.fl_speed_before, "field 'flSpeedBefore' and method 'onStartSpeedClick'");
        target.flSpeedBefore = Utils.castView(speedBeforeView, R.id.fl_speed_before, "field 'flSpeedBefore'", FrameLayout.class);
        speedBeforeClickView = speedBeforeView;
        // DebouncingOnClickListener routes clicks through doClick(), so overriding doClick() is the handler.
        // It drops rapid repeat clicks.
        speedBeforeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // The handler takes no arguments, so the clicked view is not passed on.
                target.onStartSpeedClick();
            }
        });

        target.flSpeeding = Utils.findRequiredViewAsType(source, R.id.fl_speeding, "field 'flSpeeding'", FrameLayout.class);
        View speedAfterView = Utils.findRequiredView(source, R.id.fl_speed_after, "field 'flSpeedAfter' and method 'onStopSpeedClick'");
        target.flSpeedAfter = Utils.castView(speedAfterView, R.id.fl_speed_after, "field 'flSpeedAfter'", FrameLayout.class);
        speedAfterClickView = speedAfterView;
        speedAfterView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onStopSpeedClick();
            }
        });

        target.tvSatisfiedTitle = Utils.findRequiredViewAsType(source, R.id.tv_satisfied_title, "field 'tvSatisfiedTitle'", TextView.class);
        // Both satisfaction icons call the same handler with the clicked view, so
        // onSatificationOrNotClick can only tell them apart by the view it receives.
        View satisfiedView = Utils.findRequiredView(source, R.id.iv_satisfied, "field 'ivSatisfied' and method 'onSatificationOrNotClick'");
        target.ivSatisfied = Utils.castView(satisfiedView, R.id.iv_satisfied, "field 'ivSatisfied'", ImageView.class);
        satisfiedClickView = satisfiedView;
        satisfiedView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onSatificationOrNotClick(view);
            }
        });

        View notSatisfiedView = Utils.findRequiredView(source, R.id.iv_not_satisfied, "field 'ivNotSatisfied' and method 'onSatificationOrNotClick'");
        target.ivNotSatisfied = Utils.castView(notSatisfiedView, R.id.iv_not_satisfied, "field 'ivNotSatisfied'", ImageView.class);
        notSatisfiedClickView = notSatisfiedView;
        notSatisfiedView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onSatificationOrNotClick(view);
            }
        });

        target.tvGuide = Utils.findRequiredViewAsType(source, R.id.tv_guide, "field 'tvGuide'", TextView.class);
        target.tvPaidTime = Utils.findRequiredViewAsType(source, R.id.tv_paid_time, "field 'tvPaidTime'", TextView.class);
        // The whole paid-time row is the click target, not just its text view.
        View paidTimeView = Utils.findRequiredView(source, R.id.ll_paid_time, "field 'llPaidTime' and method 'onPaidCountdownTimeClick'");
        target.llPaidTime = Utils.castView(paidTimeView, R.id.ll_paid_time, "field 'llPaidTime'", LinearLayout.class);
        paidTimeClickView = paidTimeView;
        paidTimeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onPaidCountdownTimeClick();
            }
        });

        target.rlCurSatisfication = Utils.findRequiredViewAsType(source, R.id.rl_cur_satisfication, "field 'rlCurSatisfication'", RelativeLayout.class);
        target.rlFeedback = Utils.findRequiredViewAsType(source, R.id.rl_feedback, "field 'rlFeedback'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        // The target is copied to a local and the field is nulled before any work, so a second
        // call finds null and throws instead of clearing everything again.
        SpeedFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing these fields means the fragment no longer holds the old views after its view is
        // gone.
        target.ivSpeedBefore = null;
        target.ivSpeeding1 = null;
        target.ivSpeeding2 = null;
        target.ivSpeedAfter1 = null;
        target.ivSpeedAfter2 = null;
        target.flSpeedBefore = null;
        target.flSpeeding = null;
        target.flSpeedAfter = null;
        target.tvSatisfiedTitle = null;
        target.ivSatisfied = null;
        target.ivNotSatisfied = null;
        target.tvGuide = null;
        target.tvPaidTime = null;
        target.llPaidTime = null;
        target.rlCurSatisfication = null;
        target.rlFeedback = null;

        // Each anonymous listener captured the target, so detaching them here removes the views'
        // references back to the fragment.
        speedBeforeClickView.setOnClickListener(null);
        speedBeforeClickView = null;
        speedAfterClickView.setOnClickListener(null);
        speedAfterClickView = null;
        satisfiedClickView.setOnClickListener(null);
        satisfiedClickView = null;
        notSatisfiedClickView.setOnClickListener(null);
        notSatisfiedClickView = null;
        paidTimeClickView.setOnClickListener(null);
        paidTimeClickView = null;
    }
}
