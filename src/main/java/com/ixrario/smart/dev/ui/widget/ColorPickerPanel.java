/*
 * Draws a disc filled with a sweep gradient of fixed colors, sized to the largest circle that fits
 * inside the padding. The constructor reads styled attributes, derives the starting angle and
 * current color from each other, and creates the paint. onMeasure then computes the center and
 * radius from the measured size and attaches a gradient centered there, and onDraw fills the
 * circle with that paint. interCircleColor maps an angle to a color by linear interpolation over a
 * color array.
 */
package com.ixrario.smart.dev.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ixrario.smart.dev.R;
import com.ixrario.smart.dev.utils.ColorUnit;

public class ColorPickerPanel extends View {
    private float circleX;
    private float circleY;
    private int height;
    private float outerRadius;
    private Paint paintCircleRing;
    private Shader shader;
    private int width;
    private int colorMarkFill = 0xafffffff;
    private boolean markStroke = false;
    private int colorMarkStroke = 0xff000000;
    /**
     * In degrees, kept 90 ahead of the hue of currentColor and wrapped back into the 0 to 360
     * range.
     */
    private float angle = 0.0f;
    private boolean markAutoColor = true;
    private int spreadAlpha = 0x80;
    private int markStrokeWidth = 1;

    /**
     * Gradient stops for the disc; SweepGradient requires this array and the position array built
     * in onMeasure to have the same length, ten here.
     */
    private final int[] mCircleColors = new int[]{-1, -65281, -256, -65536, -256, -16711936, -16711681, -16776961, -65281, -1};
    /**
     * Set once in the constructor, from the color attribute when present, otherwise from the
     * angle.
     */
    private int currentColor;



    public ColorPickerPanel(Context context) {
        this(context, null);
    }

    public ColorPickerPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads this view's styled attributes; the array is recycled only after every value has
        // been read.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerPanel);
        angle = attributes.getFloat(0, angle);
        colorMarkFill = attributes.getColor(4, colorMarkFill);
        colorMarkStroke = attributes.getColor(5, colorMarkStroke);
        markStroke = attributes.getBoolean(3, markStroke);
        markAutoColor = attributes.getBoolean(2, markAutoColor);
        spreadAlpha = attributes.getInt(7, spreadAlpha);
        // The 1 dp default is converted to pixels first, so at a density of 2 it becomes 2 px.
        markStrokeWidth = attributes.getDimensionPixelOffset(6, dp2px(context, markStrokeWidth));
        String ci = attributes.getString(1);
        if (ci != null) {
            float[] hsv = new float[3];
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
            // fails construction.
            this.currentColor = Color.parseColor(ci);
            ColorUnit.colorToHSV(this.currentColor, hsv);
            this.angle = hsv[0];
            // Example: hue 300 gives 390, which wraps to 30; hue 270 gives exactly 360, which is
            // kept as is.
            this.angle += 90.0f;
            if (this.angle > 360.0f) {
                this.angle -= 360.0f;
            }
        } else {
            // Reverses the offset: angle 0 gives hue -90, which wraps to 270, at full saturation,
            // value and alpha.
            float a = this.angle - 90.0f;
            this.currentColor = ColorUnit.HSVToColor(255, a < 0.0f ? a + 360.0f : a, 1.0f, 1.0f);
        }
        // Must run before the first onMeasure, which sets the shader on the paint created here.
        init();
        attributes.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.width = getMeasuredWidth();
        this.height = getMeasuredHeight();
        int viewPaddingStart;
        int viewPaddingEnd;
        // From API 17 on, relative padding is used, falling back to left or right padding when it
        // is zero.
        if (Build.VERSION.SDK_INT >= 17) {
            if (getPaddingStart() == 0) {
                viewPaddingStart = getPaddingLeft();
            } else {
                viewPaddingStart = getPaddingStart();
            }
            // Each side, here and below, gets 4 px added to its padding before the content area is
            // sized.
            viewPaddingStart += 4;
            if (getPaddingEnd() == 0) {
                viewPaddingEnd = getPaddingRight();
            } else {
                viewPaddingEnd = getPaddingEnd();
            }
        } else {
            viewPaddingStart = getPaddingLeft() + 4;
            viewPaddingEnd = getPaddingRight();
        }
        viewPaddingEnd += 4;
        int viewPaddingTop = getPaddingTop() + 4;
        int viewPaddingBottom = getPaddingBottom() + 4;
        int r;
        // The diameter is the smaller content dimension: a 200 by 300 view with no padding has a
        // 192 by 292 area, so r is 192.
        if ((this.width - viewPaddingStart) - viewPaddingEnd > (this.height - viewPaddingTop) - viewPaddingBottom) {
            r = (this.height - viewPaddingTop) - viewPaddingBottom;
        } else {
            r = (this.width - viewPaddingStart) - viewPaddingEnd;
        }
        // Integer halving centers the circle in the content area; in the same example the center
        // is (100, 150) and outerRadius is 96.
        this.circleX = (float) (((this.width - viewPaddingStart) - viewPaddingEnd) / 2 + viewPaddingStart);
        this.circleY = (float) (((this.height - viewPaddingTop) - viewPaddingBottom) / 2 + viewPaddingTop);
        this.outerRadius = (float) (r / 2);
        // The gradient depends on the center, so it is rebuilt on every measure pass.
        this.shader = new SweepGradient(this.circleX, this.circleY, this.mCircleColors, new float[]{0.0f, 0.1f, 0.4f, 0.5f, 0.58f, 0.66f, 0.75f, 0.83f, 0.92f, 1.0f});
        this.paintCircleRing.setShader(this.shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path circlePath = new Path();
        // A full 360 degree arc closed into a path and filled with a FILL-style paint yields a
        // solid disc.
        circlePath.addArc(new RectF(this.circleX - this.outerRadius, this.circleY - this.outerRadius, this.circleX + this.outerRadius, this.circleY + this.outerRadius), 0.0f, 360.0f);
        circlePath.close();
        canvas.drawPath(circlePath, this.paintCircleRing);
    }

    private void init() {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so the next call repeats the same setting.
        this.paintCircleRing = new Paint(1);
        this.paintCircleRing.setAntiAlias(true);
        this.paintCircleRing.setStyle(Paint.Style.FILL);
    }

    private static int dp2px(Context context, float dpVal) {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so dpVal is scaled by the display density and
        // truncated to int.
        return (int) TypedValue.applyDimension(1, dpVal, context.getResources().getDisplayMetrics());
    }

    /**
     * Spreads the colors evenly over 0 to 360 degrees and blends the two entries on either side of
     * the angle, channel by channel; with ten colors and angle 100, step is 2.5, so the result
     * lies halfway between colors[2] and colors[3].
     */
    public int interCircleColor(int[] colors, float angle) {
        int index = colors.length - 1;
        // Zero short-circuits to the first entry.
        if (angle == 0.0f) {
            return colors[0];
        }
        float step = (((float) index) * angle) / 360.0f;
        int i0 = (int) step;
        float k = step - ((float) i0);
        // An angle of 360 or more reaches the last index and returns the last color instead of
        // reading past the array.
        if (i0 >= index) {
            return colors[index];
        }
        int c0 = colors[i0];
        int c1 = colors[i0 + 1];
        return Color.argb(ave(Color.alpha(c0), Color.alpha(c1), k), ave(Color.red(c0), Color.red(c1), k), ave(Color.green(c0), Color.green(c1), k), ave(Color.blue(c0), Color.blue(c1), k));
    }

    /**
     * Linear interpolation rounded to the nearest int: s 0, d 255 and p 0.5 give 128.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * ((float) (d - s)));
    }

}
