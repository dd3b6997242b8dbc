package com.renteria.view.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.renteria.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描取景框：框外半透明遮罩，框内来回移动的扫描线，以及解码时找到的可能结果点。
 */
public class ErcodeScanView extends View {

    /**
     * Delay before the next self-scheduled redraw; with the 4 px step the line moves at most about
     * 200 px per second.
     */
    private static final long ANIMATION_DELAY = 20L;
    /**
     * Cap on kept points; when the 21st arrives the oldest is dropped.
     */
    private static final int MAX_RESULT_POINTS = 20;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mFrame = new Rect();
    private final Drawable mScanLine;
    /**
     * Offset of the scan line below the frame's top, kept in [0, side) by the modulo in onDraw.
     */
    private int mLineTop;
    /**
     * Zero until setPreviewSize is called, which keeps onDraw from plotting points.
     */
    private int mPreviewWidth, mPreviewHeight;
    private List<ResultPoint> mPossiblePoints = new ArrayList<>();

    public ErcodeScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScanLine = context.getResources().getDrawable(R.drawable.qrcode_scan_line);
    }

    /**
     * The size of the camera frames, which the preview shows turned by 90 degrees, so that result
     * points (frame coordinates) land on the view.
     */
    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /**
     * Called from the decode thread for each candidate point; redraws on the UI thread.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (this) {
            mPossiblePoints.add(point);
            if (mPossiblePoints.size() > MAX_RESULT_POINTS) {
                // Index 0 is the oldest, so the list holds the latest 20 points in arrival order.
                mPossiblePoints.remove(0);
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // 取景框为居中的正方形，边长为短边的 5/8
        int side = Math.min(width, height) * 5 / 8;
        // Example: a 1080x1920 view gives side 675 and frame (202, 622, 877, 1297).
        mFrame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.result_view));
        // Top band, left and right strips at frame height, and bottom band, so the frame's inside
        // stays unpainted.
        canvas.drawRect(0, 0, width, mFrame.top, mPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
        canvas.drawRect(0, mFrame.bottom, width, height, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(getResources().getColor(R.color.viewfinder_frame));
        canvas.drawRect(mFrame, mPaint);

        // The side is 0 when the view has no width or height; the modulo below would then divide
        // by zero. Returning here also skips scheduling the next redraw.
        if (side <= 0) {
            return;
        }
        // With side 675 the offset runs 4, 8, ... 672, then 676 % 675 = 1.
        mLineTop = (mLineTop + 4) % side;
        // One fortieth of the side but at least 2 px, e.g. 675 / 40 = 16.
        int lineHeight = Math.max(2, side / 40);
        mScanLine.setBounds(mFrame.left, mFrame.top + mLineTop, mFrame.right, mFrame.top + mLineTop + lineHeight);
        mScanLine.draw(canvas);

        if (mPreviewWidth > 0 && mPreviewHeight > 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(getResources().getColor(R.color.possible_result_points));
            // The preview is turned by 90 degrees, so view width maps to frame height and view
            // height to frame width. A point (x, y) is drawn at ((previewHeight - y) * scaleX, x *
            // scaleY); with a 1920x1080 preview on a 1080x1920 view both scales are 1, so (100,
            // 50) lands at (1030, 100).
            float scaleX = (float) width / mPreviewHeight;
            float scaleY = (float) height / mPreviewWidth;
            synchronized (this) {
                for (ResultPoint point : mPossiblePoints) {
                    canvas.drawCircle((mPreviewHeight - point.getY()) * scaleX, point.getX() * scaleY, 6, mPaint);
                }
            }
        }

        // Only the frame rectangle is redrawn; the next onDraw advances the line again.
        postInvalidateDelayed(ANIMATION_DELAY, mFrame.left, mFrame.top, mFrame.right, mFrame.bottom);
    }
}
