/*
 * Draws a toggle switch from five bitmaps. A frame-sized window is cropped from a wider bottom
 * strip, with its offset set by the on/off state and any drag. The thumb and frame are drawn over
 * it, and a mask drawn with DST_IN trims the result to the mask's shape. Drags set mDeltX, the
 * window's pixel offset from its rest position, and on release the switch either snaps back or
 * flips, depending on whether the drag passed half the travel. Plain taps reach onClick through
 * the base View's click handling. setSwitchOn notifies the listener only when the value actually
 * changes.
 */
package com.renteria.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renteria.R;

public class SwitchButton extends View implements View.OnClickListener {

    private Bitmap mSwitchBottom;
    private Bitmap mSwitchThumbPressed;
    private Bitmap mSwitchThumbReleased;
    private Bitmap mSwitchFrame;
    private Bitmap mSwitchMask;

    @SuppressWarnings("unused")
    private float mCurrentX = 0;
    /**
     * The switch starts in the on state.
     */
    private boolean mSwitchOn = true;
    private boolean mTouchDown = false;
    private float mLastX = 0;
    private Rect mSrc = null;
    /**
     * Drag offset in pixels: twice the finger travel, clamped to plus or minus MOVE_LENGTH, kept
     * positive only while on and negative only while off.
     */
    private int mDeltX = 0;
    private Paint mPaint = null;
    private OnChangeListener mListener = null;

    /**
     * Set when a move goes the wrong way for the current state, so that the following release is
     * consumed instead of being treated as a click.
     */
    private boolean mFlag = false;

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context) {
        super(context);
        init();
    }

    public void init() {

        mSwitchBottom = BitmapFactory.decodeResource(this.getResources(), R.drawable.switch_bottom);
        mSwitchThumbPressed = BitmapFactory.decodeResource(this.getResources(), R.drawable.switch_btn_pressed);
        mSwitchThumbReleased = BitmapFactory.decodeResource(this.getResources(), R.drawable.switch_btn_released);
        mSwitchFrame = BitmapFactory.decodeResource(this.getResources(), R.drawable.switch_frame);
        mSwitchMask = BitmapFactory.decodeResource(this.getResources(), R.drawable.switch_mask);

        // Taps are routed to onClick, which flips the state.
        this.setOnClickListener(this);

        // The touch listener returns false, so every event still reaches onTouchEvent.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });

        mSrc = new Rect();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(0xFF);
        // DST_IN keeps the layer's pixels only where the mask is opaque.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode())
            return;
        int count;

        // The distance the window can slide; for example, a 200-pixel bottom strip and a 120-pixel
        // frame give 80.
        final int MOVE_LENGTH = mSwitchBottom.getWidth() - mSwitchFrame.getWidth();

        Rect mDest = new Rect(0, 0, this.getWidth(), this.getHeight());

        // With the switch on and no drag, the window spans 80 to 200 in the example above; a drag
        // of 30 shifts it to 50 to 170.
        if (mDeltX > 0 || (mDeltX == 0 && mSwitchOn)) {
            if (mSrc != null) {
                mSrc.set(MOVE_LENGTH - mDeltX, 0, mSwitchBottom.getWidth() - mDeltX, mSwitchFrame.getHeight());
            }
        } else if (mDeltX < 0 || (mDeltX == 0 && !mSwitchOn)) {
            if (mSrc != null) {
                // With the switch off, the window starts at minus mDeltX; a drag of -30 gives 30
                // to 150.
                mSrc.set(-mDeltX, 0, mSwitchFrame.getWidth() - mDeltX, mSwitchFrame.getHeight());
            }
        }

        // An offscreen layer confines the DST_IN mask to this view's own drawing, so it does not
        // erase what lies behind the view.
        count = canvas.saveLayer(new RectF(mDest), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);

        canvas.drawBitmap(mSwitchBottom, mSrc, mDest, null);
        // The thumb uses the same source rectangle, so it slides together with the bottom strip.
        if (mTouchDown) {
            canvas.drawBitmap(mSwitchThumbPressed, mSrc, mDest, null);
        } else {
            canvas.drawBitmap(mSwitchThumbReleased, mSrc, mDest, null);
        }

        canvas.drawBitmap(mSwitchFrame, new Rect(0, 0, mSwitchFrame.getWidth(), mSwitchFrame.getHeight()), mDest, null);
        canvas.drawBitmap(mSwitchMask, new Rect(0, 0, mSwitchMask.getWidth(), mSwitchMask.getHeight()), mDest, mPaint);

        canvas.restoreToCount(count);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int MOVE_LENGTH = mSwitchBottom.getWidth() - mSwitchFrame.getWidth();

        switch (event.getAction()) {

            // There is no break here: ACTION_DOWN falls into default, which redraws the pressed
            // thumb and lets the base View start its press tracking.
            case MotionEvent.ACTION_DOWN:
                mTouchDown = true;
                mFlag = false;
                mLastX = event.getX();

            default:
                invalidate();
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                mTouchDown = false;
                // Less than half the travel snaps back without toggling; for example, with
                // MOVE_LENGTH 80, a drag of 30 is reset.
                if (Math.abs(mDeltX) > 0 && Math.abs(mDeltX) < MOVE_LENGTH / 2) {
                    mDeltX = 0;
                    invalidate();
                } else if (Math.abs(mDeltX) > MOVE_LENGTH / 2 && Math.abs(mDeltX) <= MOVE_LENGTH) {
                    final int DX = (mDeltX > 0) ? MOVE_LENGTH : -MOVE_LENGTH;
                    mDeltX = DX;

                    setSwitchOn(!mSwitchOn);
                    mDeltX = 0;

                } else if (mDeltX != 0 || !mFlag) {
                    // With no wrong-way flag set, for example on a plain tap, the base View
                    // handles the release, which can fire the click.
                    return super.onTouchEvent(event);
                } else {
                    mDeltX = 0;
                    mFlag = false;
                    invalidate();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                mCurrentX = event.getX();
                // Finger travel is rounded up and doubled, so 24.3 pixels becomes 50.
                mDeltX = (int) Math.ceil(mCurrentX - mLastX) * 2;

                // A drag the wrong way for the current state is zeroed and flagged.
                if ((mSwitchOn && mDeltX < 0) || (!mSwitchOn && mDeltX > 0)) {
                    mFlag = true;
                    mDeltX = 0;
                }
                if (Math.abs(mDeltX) > MOVE_LENGTH) { // 保证滑动的距离在有效范围内
                    mDeltX = (mDeltX > 0) ? MOVE_LENGTH : -MOVE_LENGTH;
                }
                invalidate();

                break;
            // A cancelled gesture returns the thumb to rest without toggling.
            case MotionEvent.ACTION_CANCEL:
                mTouchDown = false;
                mDeltX = 0;
                invalidate();
                return super.onTouchEvent(event);
        }
        return true;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    public boolean getSwitchOn() {
        return mSwitchOn;
    }

    /**
     * Setting the current value does nothing; the method returns this so calls can be chained.
     */
    public SwitchButton setSwitchOn(boolean on) {
        if (mSwitchOn != on) {
            mSwitchOn = on;
            if (mListener != null) {
                mListener.onChange(this, mSwitchOn);
            }
            invalidate();
        }
        return this;
    }

    public interface OnChangeListener {
        void onChange(SwitchButton sender, boolean isOn);
    }

    @Override
    public void onClick(View v) {

        final int MOVE_LENGTH = mSwitchBottom.getWidth() - mSwitchFrame.getWidth();

        mDeltX = mSwitchOn ? MOVE_LENGTH : -MOVE_LENGTH;

        // A click always flips the state and notifies the listener.
        setSwitchOn(!mSwitchOn);
        mDeltX = 0;
    }

}
