/*
 * A frame showing one centred add image that is resized at each measure to half of the frame's
 * shorter side; click listeners set on the frame go to that image.
 */
package com.renteria.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renteria.R;

public class EmptyDoorView extends FrameLayout {

    private ImageView mImgAdd;

    public EmptyDoorView(Context context) {
        super(context);
        init(context);
    }

    public EmptyDoorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyDoorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 takes the size from the spec, or 0 under UNSPECIFIED. Example: a
        // 600 by 400 frame gives an image 200 pixels square. The image's params change before
        // super.onMeasure, so the children are measured with the new size.
        int wid = getDefaultSize(0, widthMeasureSpec);
        int hei = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(wid, hei);
        int height = Math.min(getMeasuredWidth(), getMeasuredHeight());
        int newWidth = height * 2 / 4;
        ViewGroup.LayoutParams params = mImgAdd.getLayoutParams();
        params.width = newWidth;
        params.height = newWidth;
        mImgAdd.setLayoutParams(params);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(Context context) {

        mImgAdd = new ImageView(context);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mImgAdd.setLayoutParams(params);
        mImgAdd.setAdjustViewBounds(true);
        mImgAdd.setBackgroundResource(R.drawable.ic_no_door_add);
        addView(mImgAdd);
    }

    /**
     * Only the image gets the listener; taps elsewhere in the frame are not routed to it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mImgAdd.setOnClickListener(l);
    }
}
