// Stand-in for MPAndroidChart's data.LineData (JitPack only, not served): the lines a LineChart draws.
package com.github.mikephil.charting.data;

public class LineData {
    private final LineDataSet[] dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = dataSets;
    }

    public LineDataSet[] getDataSets() { return dataSets; }

    // Value labels are never drawn by the stand-in chart.
    public void setValueTextSize(float size) { }
    public void setDrawValues(boolean enabled) { }
}
