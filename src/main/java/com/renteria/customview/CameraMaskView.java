/*
 * Draws a scanner overlay. Everything outside a mask rectangle is dimmed, the rectangle's four
 * corners get L-shaped brackets, and an optional line slides down inside it. The rectangle comes
 * from setMaskRect, or on the first draw a 300×300 box is centred in the canvas. While scan-line
 * drawing is on, each onDraw moves the line and asks for another redraw of the rectangle area 10
 * ms later, so the animation keeps running until setDrawScanLine(false).
 */
package com.renteria.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.renteria.R;

public class CameraMaskView extends View {
	
    /**
	 * 拿到扫描有效区域
	 * @return 区域
	 */
	public Rect getMaskRect() {
    	// Returns null until setMaskRect is called or the first onDraw creates the default box.
    	return mMaskRect;
    }
	
	/**
	 * 设置扫描有效区域
	 * 
	 * @param rect
	 *            区域
	 */
	public void setMaskRect(Rect rect){
		// This does not invalidate, so the new area shows on the next draw. slideTop is not reset
		// either: the line continues from its old position and wraps once it reaches the new
		// bottom.
		mMaskRect = rect;
	}
	
	/**
	 * 绘制扫描线
	 * 
	 * @param isDrawScanLine
	 *            是否绘制
	 */
	public void setDrawScanLine(boolean isDrawScanLine){
		mIsDrawScanLine = isDrawScanLine;
		// Invalidating runs onDraw again, and onDraw reschedules itself while the flag is true.
		invalidate();
	}

    private Paint paint;
    private Bitmap resultBitmap;
    private int maskColor;
    private int resultColor;
    private int frameColor;
    private int qrWidth;
    private int qrHeight;
    private Bitmap qrLineBitmap;
    private Rect qrSrc;
    private Rect qrDst;
    private Rect mMaskRect;
    
    private boolean mIsDrawScanLine;

    /**
     * Pixels the scan line moves per frame. At 3 px every 10 ms that is at most 300 px per second.
     */
    private static final int SPEEN_DISTANCE = 3;

    private static final long ANIMATION_DELAY = 10;

    private int slideTop;

    /**
     * Becomes true on the first draw, after which slideTop is no longer set to the mask top.
     */
    private boolean isFirst;


    public CameraMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
	public CameraMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
  
    public CameraMaskView(Context context) {
		super(context);
		init();
	}

	/**
	 * The scan-line bitmap is decoded once, and qrSrc covers all of it so the whole image is
	 * scaled into qrDst.
	 */
	private void init(){
    	paint = new Paint();
    	Resources resources = getResources();
    	qrLineBitmap = BitmapFactory.decodeResource(resources, R.drawable.qrcode_scan_line);
    	qrWidth = qrLineBitmap.getWidth();
    	qrHeight = qrLineBitmap.getHeight();
    	qrSrc = new Rect(0, 0, qrWidth, qrHeight);
    	
        maskColor = resources.getColor(R.color.dialog_mask);
        resultColor = resources.getColor(R.color.result_view);
        frameColor = resources.getColor(R.color.viewfinder_frame);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

//        构造  扫描框
        if(mMaskRect == null){
        	// Example: a 720×1280 canvas gives left 210, top 490, right 510 and bottom 790.
        	mMaskRect = new Rect();
        	mMaskRect.left = (width - 300) / 2;
        	mMaskRect.top = (height - 300) / 2;
        	mMaskRect.right = mMaskRect.left + 300;
        	mMaskRect.bottom = mMaskRect.top + 300;
        }

        if (!isFirst) {
            isFirst = true;
            slideTop = mMaskRect.top;
        }

//        绘制扫描框外部
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four bands: full width above the box, strips to the left and right at the box's height,
        // and full width below. The +1 keeps the right and bottom edges clear, so the mask starts
        // one pixel past them.
        canvas.drawRect(0, 0, width, mMaskRect.top, paint);
        canvas.drawRect(0, mMaskRect.top, mMaskRect.left, mMaskRect.bottom + 1, paint);
        canvas.drawRect(mMaskRect.right + 1, mMaskRect.top, width, mMaskRect.bottom + 1, paint);
        canvas.drawRect(0, mMaskRect.bottom + 1, width, height, paint);

        if(mIsDrawScanLine){
            slideTop += SPEEN_DISTANCE;
            // Wraps back to the top once the bitmap's height would reach the bottom. With top 490,
            // bottom 790 and a 10 px bitmap, the line restarts when slideTop reaches 780.
            if (slideTop + qrHeight >= mMaskRect.bottom){
            	slideTop = mMaskRect.top;
            }
            // The destination is always 6 px tall whatever qrHeight is, so the bitmap is stretched
            // to the box width and squashed to 6 px.
            qrDst = new Rect(mMaskRect.left, slideTop, mMaskRect.right, slideTop + 6);
            canvas.drawBitmap(qrLineBitmap, qrSrc, qrDst, null);
        }
        //		画框
        paint.setColor(frameColor);
        // Each corner gets two bars, 6 px thick and 50 px long, one horizontal and one vertical.
        int lineWidth = 6;
        int paneShortLength = 50;
		canvas.drawRect(mMaskRect.left, mMaskRect.top,mMaskRect.left + lineWidth, mMaskRect.top + paneShortLength, paint);
		canvas.drawRect(mMaskRect.left, mMaskRect.top, mMaskRect.left + paneShortLength, mMaskRect.top + lineWidth, paint);
		
		// The +1 on the right and bottom matches the mask's offset, so the bracket meets the
		// dimmed area without a gap.
		canvas.drawRect(mMaskRect.right - lineWidth, mMaskRect.top, mMaskRect.right+1, mMaskRect.top + paneShortLength, paint);
		canvas.drawRect(mMaskRect.right - paneShortLength, mMaskRect.top, mMaskRect.right, mMaskRect.top + lineWidth, paint);
		
		canvas.drawRect(mMaskRect.left, mMaskRect.bottom - paneShortLength + 1, mMaskRect.left + lineWidth, mMaskRect.bottom+1,paint);
		canvas.drawRect(mMaskRect.left, mMaskRect.bottom - lineWidth, mMaskRect.left + paneShortLength, mMaskRect.bottom+1,paint);
		
		canvas.drawRect(mMaskRect.right - lineWidth, mMaskRect.bottom - paneShortLength + 1, mMaskRect.right +1,mMaskRect.bottom+1, paint);
		canvas.drawRect(mMaskRect.right - paneShortLength, mMaskRect.bottom - lineWidth , mMaskRect.right,mMaskRect.bottom+1, paint);

		if(mIsDrawScanLine)
	        postInvalidateDelayed(ANIMATION_DELAY, mMaskRect.left, mMaskRect.top, mMaskRect.right, mMaskRect.bottom);
    }

}
