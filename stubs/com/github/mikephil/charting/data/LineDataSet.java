// Stand-in for MPAndroidChart's data.LineDataSet (JitPack only, not served): the points of one line and how to draw them.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private final List<Entry> entries;
    private Mode mode = Mode.LINEAR;
    private float cubicIntensity = 0.2f, lineWidth = 1f;
    private int color = 0xff8cc8ff;

    /**
     * The label is dropped here, whereas MPAndroidChart keeps it for the legend, which this chart
     * never draws.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public List<Entry> getEntries() { return entries; }
    public Mode getMode() { return mode; }
    public float getCubicIntensity() { return cubicIntensity; }
    public float getLineWidth() { return lineWidth; }
    public int getColor() { return color; }

    public void setMode(Mode mode) { this.mode = mode; }
    public void setCubicIntensity(float intensity) { cubicIntensity = intensity; }
    public void setLineWidth(float width) { lineWidth = width; }
    public void setColor(int color) { this.color = color; }
    // No circles, fill or highlight are drawn here, so these settings have nothing to change.
    public void setDrawCircles(boolean enabled) { }
    public void setCircleRadius(float radius) { }
    public void setCircleColor(int color) { }
    public void setDrawFilled(boolean enabled) { }
    public void setHighLightColor(int color) { }
    public void setFillColor(int color) { }
    public void setFillAlpha(int alpha) { }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { }
    public void setFillFormatter(IFillFormatter formatter) { }
}
