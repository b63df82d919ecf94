// Stand-in for Android-PickerView 3.x's com.bigkoo.pickerview.lib.WheelView (no registry serves
// that library here): a plain wheel that draws the adapter's items, scrolls and flings by touch,
// snaps to an item and reports it. Only the members this app calls, plus isCyclic().
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.bigkoo.pickerview.adapter.WheelAdapter;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;

/**
 * In this stub, a plain wheel keeps one pixel offset, with item i centred at i * itemHeight, and
 * draws the adapter's items around it as flat centred text between two divider lines. Drags move
 * the offset directly, and flings hand it to the OverScroller. When the finger lifts with no
 * scroll running, or when computeScroll sees a fling end, snap() rounds to the nearest item; for
 * example, at density 1 an offset of 100 goes to 108, item 3. settle() then sets currentItem,
 * wrapping modulo the count when cyclic or clamping otherwise, and reports it to the listener.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private boolean cyclic = true;
    private int currentItem;
    /** Scroll position in px: item i is centred at i * itemHeight. */
    private int offset;
    private boolean snapping;
    private boolean flinging;
    private final int itemHeight;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        itemHeight = (int) (36 * density);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(density);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                snapping = false;
                flinging = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                offset = clamp(offset + (int) dy);
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                int count = itemsCount();
                int min = cyclic ? Integer.MIN_VALUE / 2 : 0;
                int max = cyclic ? Integer.MAX_VALUE / 2 : Math.max(0, (count - 1) * itemHeight);
                scroller.fling(0, offset, 0, (int) -vy, 0, 0, min, max);
                flinging = true;
                invalidate();
                return true;
            }
        });
    }

    public final void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        if (currentItem >= itemsCount()) {
            setCurrentItem(0);
        }
        invalidate();
    }

    public final WheelAdapter getAdapter() {
        return adapter;
    }

    public final void setCurrentItem(int currentItem) {
        scroller.forceFinished(true);
        snapping = false;
        flinging = false;
        this.currentItem = currentItem;
        this.offset = currentItem * itemHeight;
        invalidate();
    }

    public final int getCurrentItem() {
        return currentItem;
    }

    public final void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public final boolean isCyclic() {
        return cyclic;
    }

    public final void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int clamp(int value) {
        if (cyclic) return value;
        return Math.max(0, Math.min(value, Math.max(0, (itemsCount() - 1) * itemHeight)));
    }

    private int indexAt(int position) {
        int count = itemsCount();
        if (count == 0) return 0;
        int index = Math.round(position / (float) itemHeight);
        return cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            snap();
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void snap() {
        int target = Math.round(offset / (float) itemHeight) * itemHeight;
        snapping = true;
        if (target == offset) {
            settle();
        } else {
            scroller.startScroll(0, offset, 0, target - offset, 200);
            invalidate();
        }
    }

    private void settle() {
        snapping = false;
        int count = itemsCount();
        if (count == 0) return;
        currentItem = indexAt(offset);
        offset = cyclic ? offset : currentItem * itemHeight;
        invalidate();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(currentItem);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offset = clamp(scroller.getCurrY());
            invalidate();
        } else if (flinging) {
            flinging = false;
            snap();
        } else if (snapping) {
            settle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getHeight() / 2f;
        canvas.drawLine(0, centre - itemHeight / 2f, getWidth(), centre - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centre + itemHeight / 2f, getWidth(), centre + itemHeight / 2f, linePaint);
        int count = itemsCount();
        if (count == 0) return;
        int base = Math.round(offset / (float) itemHeight);
        int half = getHeight() / itemHeight / 2 + 1;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = base - half; i <= base + half; i++) {
            int index = i;
            if (cyclic) {
                index = ((i % count) + count) % count;
            } else if (i < 0 || i >= count) {
                continue;
            }
            float y = centre + (i * itemHeight - offset);
            textPaint.setColor(i == base ? Color.BLACK : Color.GRAY);
            Object item = adapter.getItem(index);
            canvas.drawText(String.valueOf(item), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }
}
