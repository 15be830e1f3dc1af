// Stand-in for noober BackgroundLibrary's BLEditText (JitPack only, not served): a plain EditText; the
// library only adds backgrounds from bl_* attributes, which the layouts here do not use.
package com.noober.background.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class BLEditText extends AppCompatEditText {
    public BLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
