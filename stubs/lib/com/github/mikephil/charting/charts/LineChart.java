// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which is not served here. A chart
// is a renderer: this View keeps the LineData it is given and draws each data set as a plain
// polyline scaled into the view, with the left axis' first and last labels and the x labels' ends.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description = "Description";
    private boolean drawGridBackground = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    // Touch gestures are not played by this renderer.
    public void setPinchZoom(boolean enabled) { }

    public void setDragEnabled(boolean enabled) { }

    public void setScaleEnabled(boolean enabled) { }

    public void setHighlightPerDragEnabled(boolean enabled) { }

    // Drawn at once, without animation.
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawGridBackground) canvas.drawColor(0xFFF0F0F0);
        if (data == null) return;
        List<String> xVals = data.getXVals();
        int count = xVals.size();
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
                count = Math.max(count, e.getXIndex() + 1);
            }
        }
        if (min > max) return;
        if (axisLeft.isStartAtZeroEnabled()) {
            min = Math.min(min, 0);
            max = Math.max(max, 0);
        }
        if (max == min) max = min + 1;
        max += (max - min) * axisLeft.getSpaceTop() / 100f;

        float w = getWidth(), h = getHeight();
        paint.setTextSize(20);
        float text = paint.getTextSize() + 4;
        String top = axisLeft.getFormattedLabel(max), bottom = axisLeft.getFormattedLabel(min);
        float left = axisLeft.isEnabled() ? Math.max(paint.measureText(top), paint.measureText(bottom)) + 6 : 2;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float plotTop = xBottom ? 4 : text, plotBottom = h - (xBottom ? text : 4);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        if (axisLeft.isEnabled()) {
            canvas.drawText(top, 0, plotTop + paint.getTextSize(), paint);
            canvas.drawText(bottom, 0, plotBottom, paint);
        }
        if (!xVals.isEmpty()) {
            float y = xBottom ? h - 4 : paint.getTextSize();
            String last = xVals.get(xVals.size() - 1);
            canvas.drawText(xVals.get(0), left, y, paint);
            canvas.drawText(last, w - paint.measureText(last) - 2, y, paint);
        }
        if (!description.isEmpty()) {
            canvas.drawText(description, w - paint.measureText(description) - 4, plotBottom - 4, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.LTGRAY);
        if (axisLeft.isDrawGridLinesEnabled()) {
            canvas.drawLine(left, plotTop, w, plotTop, paint);
            canvas.drawLine(left, plotBottom, w, plotBottom, paint);
        }
        if (xAxis.isDrawGridLinesEnabled()) {
            canvas.drawLine(left, plotTop, left, plotBottom, paint);
            canvas.drawLine(w - 2, plotTop, w - 2, plotBottom, paint);
        }

        paint.setStrokeWidth(3);
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getYVals()) {
                float x = left + (w - 2 - left) * e.getXIndex() / Math.max(1, count - 1);
                float y = plotBottom - (plotBottom - plotTop) * (e.getVal() - min) / (max - min);
                if (first) path.moveTo(x, y); else path.lineTo(x, y);
                first = false;
                if (set.isDrawCirclesEnabled()) canvas.drawCircle(x, y, 4, paint);
                if (set.isDrawValuesEnabled()) canvas.drawText(String.valueOf(e.getVal()), x, y - 6, paint);
            }
            canvas.drawPath(path, paint);
        }
    }
}
