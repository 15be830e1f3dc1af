// Stand-in for noober BackgroundLibrary's BLTextView (JitPack only, not served): a plain TextView; the
// library only adds backgrounds from bl_* attributes, which the layouts here do not use.
package com.noober.background.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class BLTextView extends AppCompatTextView {
    public BLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
