/*
 * A text view that adds only the two-argument constructor used for layout inflation to
 * AppCompatTextView, plus an empty EndListener interface.
 */
package cn.callebex.n2ping.UI.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class NumberScrollTextView extends AppCompatTextView {
    public NumberScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface  EndListener{
    }
}
