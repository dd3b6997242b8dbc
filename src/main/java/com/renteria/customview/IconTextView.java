/*
 * Gives every compound drawable of a TextView the same fixed bounds. The constructor reads them
 * from XML attributes, and setIconBounds stores them and reapplies the current drawables. The
 * setCompoundDrawables override stamps the bounds onto each non-null drawable before handing them
 * to TextView.
 */
package com.renteria.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renteria.R;

/**
 * A TextView whose compound drawables (icons) are drawn in fixed bounds instead of their intrinsic
 * size, set with iconBound_* in XML or with setIconBounds.
 */
public class IconTextView extends TextView {

    /**
     * While null, drawables keep whatever bounds they arrive with.
     */
    private Rect mIconBounds;

    public IconTextView(Context context) {
        super(context);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
        // Only a right or bottom value turns fixed bounds on, and missing sides read as 0. For
        // example, iconBound_right and iconBound_bottom of 24dp each give a 24dp square at 0,0.
        if (ta.hasValue(R.styleable.IconTextView_iconBound_right) || ta.hasValue(R.styleable.IconTextView_iconBound_bottom)) {
            setIconBounds(ta.getDimensionPixelSize(R.styleable.IconTextView_iconBound_left, 0),
                    ta.getDimensionPixelSize(R.styleable.IconTextView_iconBound_top, 0),
                    ta.getDimensionPixelSize(R.styleable.IconTextView_iconBound_right, 0),
                    ta.getDimensionPixelSize(R.styleable.IconTextView_iconBound_bottom, 0));
        }
        ta.recycle();
    }

    public void setIconBounds(int left, int top, int right, int bottom) {
        mIconBounds = new Rect(left, top, right, bottom);
        Drawable[] icons = getCompoundDrawables();
        // Passing the current drawables back through the override applies the new bounds to icons
        // that were set before this call.
        setCompoundDrawables(icons[0], icons[1], icons[2], icons[3]);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // setCompoundDrawablesWithIntrinsicBounds ends here too, so every icon takes the fixed bounds.
        if (mIconBounds != null) {
            for (Drawable icon : new Drawable[]{left, top, right, bottom}) {
                if (icon != null)
                    icon.setBounds(mIconBounds);
            }
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }
}
