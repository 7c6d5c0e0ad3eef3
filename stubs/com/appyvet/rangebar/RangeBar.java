// Stand-in for com.appyvet.rangebar.RangeBar (the "material-range-bar" library, an AAR not served here):
// a range bar with two thumbs over ticks from tickStart to tickEnd (interval 1). It draws its bar,
// moves the nearer thumb on touch (snapping to a tick) and reports the pins to its listener.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    /**
     * The interval is fixed at 1 here; the library's RangeBar lets it be set with setTickInterval.
     */
    private static final float TICK_INTERVAL = 1f;

    private float tickStart = 0f;
    private float tickEnd = 5f;
    private int leftIndex = 0;
    private int rightIndex = 5;
    private OnRangeBarChangeListener listener;
    private boolean draggingLeft;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(4f);
        rangePaint.setColor(Color.rgb(0x83, 0xC4, 0x43));
        rangePaint.setStrokeWidth(6f);
        thumbPaint.setColor(Color.rgb(0x83, 0xC4, 0x43));
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        clampPins();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        clampPins();
    }

    public int getTickCount() {
        // Fewer than two ticks give a count of at least 1 here, whereas the library's setTickStart
        // and setTickEnd throw IllegalArgumentException for such a count.
        return Math.max(1, (int) ((tickEnd - tickStart) / TICK_INTERVAL) + 1);
    }

    /** Places both thumbs on tick indices (indices outside the ticks are clamped) and reports them. */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        // Out-of-range indices are clamped here; the library's RangeBar throws
        // IllegalArgumentException for them instead.
        leftIndex = leftPinIndex;
        rightIndex = rightPinIndex;
        clampPins();
        notifyListener();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    private String pinValue(int index) {
        float value = tickStart + index * TICK_INTERVAL;
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    private void clampPins() {
        int last = getTickCount() - 1;
        leftIndex = Math.max(0, Math.min(leftIndex, last));
        rightIndex = Math.max(leftIndex, Math.min(rightIndex, last));
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, pinValue(leftIndex), pinValue(rightIndex));
        }
    }

    private float padding() {
        return getHeight() / 2f;
    }

    private float xOf(int index) {
        int last = getTickCount() - 1;
        float width = getWidth() - 2 * padding();
        return padding() + (last == 0 ? 0 : width * index / last);
    }

    private int indexAt(float x) {
        int last = getTickCount() - 1;
        float width = getWidth() - 2 * padding();
        if (width <= 0 || last == 0) return 0;
        int index = Math.round((x - padding()) / width * last);
        return Math.max(0, Math.min(index, last));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(padding(), y, getWidth() - padding(), y, barPaint);
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, rangePaint);
        float radius = getHeight() / 4f;
        canvas.drawCircle(xOf(leftIndex), y, radius, thumbPaint);
        canvas.drawCircle(xOf(rightIndex), y, radius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(event.getX() - xOf(leftIndex)) <= Math.abs(event.getX() - xOf(rightIndex));
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: a tap moves the nearer thumb at once
            case MotionEvent.ACTION_MOVE:
                int left = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
                int right = draggingLeft ? rightIndex : Math.max(index, leftIndex);
                if (left != leftIndex || right != rightIndex) {
                    leftIndex = left;
                    rightIndex = right;
                    invalidate();
                    notifyListener();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
