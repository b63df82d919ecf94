// Stand-in for MPAndroidChart (com.github.mikephil.charting; no registry serves it here): only the
// members KwhChartActivity and LwirActivity call.
// A plain line chart: each data set is drawn as a line over the axis ranges, with optional grid
// lines, a window of at most setVisibleXRangeMaximum x units starting at moveViewToX.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws each data set as a plain line inside padded, clipped bounds, scaled to the axis ranges and
 * shifted to the visible x window. Unlike MPAndroidChart, it draws no axis labels, legend,
 * description, point circles or value text. It ignores touch, so there is no dragging or zooming,
 * and it spaces grid lines at fixed quarters rather than at label positions.
 */
public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private float visibleXRange = Float.MAX_VALUE;
    private float viewX = -Float.MAX_VALUE;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRange = maxXRange;
        invalidate();
    }

    public void moveViewToX(float xValue) {
        viewX = xValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = 16 * density;
        float left = pad, top = pad, right = getWidth() - pad, bottom = getHeight() - pad;
        if (right <= left || bottom <= top) return;
        boolean empty = data == null || data.getEntryCount() == 0;
        float[] xr = xAxis.range(empty ? 0f : data.getXMin(), empty ? 1f : data.getXMax());
        float[] yr = axisLeft.range(empty ? 0f : data.getYMin(), empty ? 1f : data.getYMax());
        float width = Math.min(xr[1] - xr[0], visibleXRange);
        float end = Math.max(xr[1], empty ? xr[1] : data.getXMax());
        float x0 = Math.max(xr[0], Math.min(viewX, end - width));
        float sx = (right - left) / width, sy = (bottom - top) / (yr[1] - yr[0]);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.LTGRAY);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (int i = 0; i <= 4; i++) {
                float x = left + (right - left) * i / 4;
                canvas.drawLine(x, top, x, bottom, paint);
            }
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            for (int i = 0; i <= 4; i++) {
                float y = top + (bottom - top) * i / 4;
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        if (empty) return;

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float x = left + (e.getX() - x0) * sx;
                float y = bottom - (e.getY() - yr[0]) * sy;
                if (first) path.moveTo(x, y); else path.lineTo(x, y);
                first = false;
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }
}
