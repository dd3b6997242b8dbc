/*
 * Draws a circular progress indicator. The constructor reads colours, sizes, max and style from
 * XML, with defaults. setProgress clamps the value and requests a redraw. onDraw paints the
 * background ring, the progress arc over it and, in stroke style only, the percentage text.
 */
package com.renteria.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.expand.util.SystemMethod;
import com.renteria.R;

/**
 * A ring with an arc for the progress (from 12 o'clock, clockwise) and the percentage in the
 * middle. style STROKE draws the arc as a line, FILL as a filled sector.
 */
public class RoundProgressBar extends View {

    /**
     * Values of the style attribute. Any value other than FILL draws the arc as a line, but the
     * text appears only when the style equals STROKE.
     */
    public static final int STROKE = 0;
    public static final int FILL = 1;

    /**
     * One Paint serves the ring, arc and text, so each step in onDraw sets the style, width and
     * colour it needs.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mOval = new RectF();

    private int mRoundColor;
    private int mRoundProgressColor;
    private int mTextColor;
    private float mTextSize;
    private float mRoundWidth;
    private int mMax;
    private boolean mTextIsDisplayable;
    private int mStyle;
    private int mProgress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        mRoundColor = ta.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
        mRoundProgressColor = ta.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
        mTextColor = ta.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
        // The defaults are 15sp text and a 5dp ring width, rounded to pixels.
        mTextSize = ta.getDimension(R.styleable.RoundProgressBar_textSize, SystemMethod.sp2px(context, 15));
        mRoundWidth = ta.getDimension(R.styleable.RoundProgressBar_roundWidth, SystemMethod.dp2px(context, 5));
        // A max of 0 or less is accepted. onDraw then sweeps no arc and shows 0%.
        mMax = ta.getInteger(R.styleable.RoundProgressBar_max, 100);
        mTextIsDisplayable = ta.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        mStyle = ta.getInt(R.styleable.RoundProgressBar_style, STROKE);
        ta.recycle();
    }

    /**
     * The value is clamped to 0..max; callable from any thread.
     */
    public synchronized void setProgress(int progress) {
        // With max 100, -5 becomes 0 and 150 becomes 100.
        mProgress = Math.max(0, Math.min(progress, mMax));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits the smaller side and sits at the top left of a non-square view. It is
        // inset by half the stroke width so the stroke stays inside the view.
        float centre = Math.min(getWidth(), getHeight()) / 2f;
        float radius = centre - mRoundWidth / 2;

        mPaint.setColor(mRoundColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundWidth);
        canvas.drawCircle(centre, centre, radius, mPaint);

        // Degrees are swept clockwise from 12 o'clock (-90). A progress of 25 out of 100 gives 90,
        // a quarter ring.
        float sweep = mMax > 0 ? 360f * mProgress / mMax : 0;
        mPaint.setColor(mRoundProgressColor);
        mOval.set(centre - radius, centre - radius, centre + radius, centre + radius);
        if (mStyle == FILL) {
            // The stroke width is still the ring's, so the filled sector reaches the ring's outer
            // edge.
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawArc(mOval, -90, sweep, true, mPaint);
        } else {
            canvas.drawArc(mOval, -90, sweep, false, mPaint);
        }

        if (mTextIsDisplayable && mStyle == STROKE) {
            // The long product keeps large progress values from overflowing int. A progress of 1
            // out of 3 gives 33%.
            int percent = mMax > 0 ? (int) (mProgress * 100L / mMax) : 0;
            String text = percent + "%";
            mPaint.setStrokeWidth(0);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mTextColor);
            mPaint.setTextSize(mTextSize);
            float textWidth = mPaint.measureText(text);
            // The text is centred horizontally by its measured width, and the baseline is set half
            // the text size below the centre.
            canvas.drawText(text, centre - textWidth / 2, centre + mTextSize / 2, mPaint);
        }
    }
}
