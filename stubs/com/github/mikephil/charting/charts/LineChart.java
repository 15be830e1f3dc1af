// Stand-in for MPAndroidChart's charts.LineChart (JitPack only, not served): a plain view that keeps the
// lines it is given and draws them (straight or cubic) scaled to its size; no axes, circles, touch or values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;

import java.util.List;

public class LineChart extends View implements LineDataProvider {
    private final AxisBase axisLeft = new AxisBase(), axisRight = new AxisBase(), xAxis = new AxisBase();
    private final ComponentBase legend = new ComponentBase(), description = new ComponentBase();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float offLeft, offTop, offRight, offBottom;
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Turning these axes, the legend or the description off changes nothing drawn here, whereas
     * MPAndroidChart hides each component that is disabled.
     */
    public AxisBase getAxisLeft() { return axisLeft; }
    public AxisBase getAxisRight() { return axisRight; }
    public AxisBase getXAxis() { return xAxis; }
    public ComponentBase getLegend() { return legend; }
    public ComponentBase getDescription() { return description; }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offLeft = left; offTop = top; offRight = right; offBottom = bottom;
        invalidate();
    }

    // The stand-in has no touch handling, grid or highlight, so these have nothing to switch.
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDrawGridBackground(boolean enabled) { }
    public void setMaxHighlightDistance(float distance) { }

    /**
     * A null argument throws here at getDataSets(), whereas MPAndroidChart's setData stores null
     * and returns early.
     */
    public void setData(LineData data) {
        this.data = data;
        float min = Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets())
            for (Entry e : set.getEntries()) min = Math.min(min, e.getY());
        axisLeft.axisMinimum = min == Float.MAX_VALUE ? 0 : min;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this view stays blank, whereas MPAndroidChart draws its "no chart data"
        // text in its place.
        if (data == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, minY = axisLeft.axisMinimum;
        for (LineDataSet set : data.getDataSets())
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX()); maxX = Math.max(maxX, e.getX()); maxY = Math.max(maxY, e.getY());
            }
        float w = getWidth() - offLeft - offRight, h = getHeight() - offTop - offBottom;
        float sx = maxX > minX ? w / (maxX - minX) : 0, sy = maxY > minY ? h / (maxY - minY) : 0;
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> list = set.getEntries();
            if (list.isEmpty()) continue;
            float[] px = new float[list.size()], py = new float[list.size()];
            for (int i = 0; i < px.length; i++) {
                px[i] = offLeft + (list.get(i).getX() - minX) * sx;
                py[i] = offTop + h - (list.get(i).getY() - minY) * sy;
            }
            Path path = new Path();
            path.moveTo(px[0], py[0]);
            for (int i = 1; i < px.length; i++) {
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    // control points follow the slope through the neighbours, scaled by the intensity
                    int p = Math.max(i - 2, 0), n = Math.min(i + 1, px.length - 1);
                    float k = set.getCubicIntensity();
                    path.cubicTo(px[i - 1] + (px[i] - px[p]) * k, py[i - 1] + (py[i] - py[p]) * k,
                            px[i] - (px[n] - px[i - 1]) * k, py[i] - (py[n] - py[i - 1]) * k, px[i], py[i]);
                } else {
                    path.lineTo(px[i], py[i]);
                }
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, paint);
        }
    }
}
