// Stand-in for MPAndroidChart's components.ComponentBase (JitPack only, not served): a legend, description or axis.
package com.github.mikephil.charting.components;

public class ComponentBase {
    protected boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
