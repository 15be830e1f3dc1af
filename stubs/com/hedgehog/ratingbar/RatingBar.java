// Stand-in for hedgehog's RatingBar (JitPack only, not served): a row of five stars; tapping the
// n-th star fills the first n and reports n to the listener.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RatingBar extends LinearLayout {
    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    private OnRatingChangeListener listener;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // There are always five text stars here, whatever the layout sets, whereas the library
        // reads the star count and images from its attributes.
        for (int i = 1; i <= 5; i++) {
            final int star = i;
            TextView starView = new TextView(context);
            starView.setText("☆");
            starView.setTextSize(32);
            starView.setOnClickListener(v -> setStar(star));
            addView(starView);
        }
    }

    private void setStar(int star) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setText(i < star ? "★" : "☆");
        }
        if (listener != null) {
            listener.onRatingChange(star);
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }
}
