// Stand-in for MPAndroidChart's components.AxisBase (JitPack only, not served): an axis, its minimum set from the data.
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {
    public float axisMinimum;

    public float getAxisMinimum() { return axisMinimum; }
}
