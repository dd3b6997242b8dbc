/*
 * A clickable row built from an inner padded RelativeLayout that holds an icon on the left, a
 * title to its right aligned to the icon's top, and a grey description to its right aligned to its
 * bottom. XML attributes are applied through the same setters that code uses, after init has built
 * the views with default sizes. The title's layout rules depend on whether a description is set,
 * so setDescribe rewrites them on every call.
 */
package com.renteria.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;

public class IconItem extends RelativeLayout {

    private TextView mTxvText;
    private TextView mTxvDesc;
    private ImageView mImgIcon;

    /**
     * Default sizes in pixels; these initialisers run after super() has set the Context, so
     * getContext() works here, and before init, which reads them.
     */
    private int mDefIconSize = SystemMethod.dp2px(getContext(), 26);
    private int mDefTextSize = SystemMethod.sp2px(getContext(), 16);
    private int mDefDescSize = SystemMethod.sp2px(getContext(), 14.27f);
    /**
     * Holds the last size set through setIconSize; it is not read back from the view.
     */
    private int mIconSize = mDefIconSize;

    public IconItem(Context context) {
        super(context);
        init(context);
    }

    public IconItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IconItem);

        // 按 R.styleable.IconItem 中属性的下标分派
        for (int i = 0; i < ta.getIndexCount(); i++) {
            // The case numbers are positions in the R.styleable.IconItem array, so they must be
            // checked against the generated IconItem_* constants whenever the declared attributes
            // change. Dimensions arrive in pixels and are applied with COMPLEX_UNIT_PX.
            int attr = ta.getIndex(i);
            switch (attr) {
                case 3:
                    setIcon(ta.getDrawable(attr));
                    break;

                case 4:
                    setIconSize(ta.getDimensionPixelSize(attr, mDefIconSize));
                    break;

                case 0:
                    setText(ta.getText(attr));
                    break;

                case 2:
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(attr, mDefTextSize));
                    break;

                case 1:
                    setTextColor(ta.getColorStateList(attr));
                    break;

                case 5:
                    setDescribe(ta.getText(attr));
                    break;

                case 6:
                    setDescribeSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(attr, mDefDescSize));
                    break;

                case 7:
                    setDescribeColor(ta.getColorStateList(attr));
                    break;
            }
        }

        try {
            ta.recycle();
        } catch (Exception e) {

        }
    }

    public Drawable getIcon() {
        return mImgIcon.getDrawable();
    }

    public void setIcon(int resid) {
        mImgIcon.setImageResource(resid);
    }

    public void setIcon(Bitmap bm) {
        mImgIcon.setImageBitmap(bm);
    }

    public void setIcon(Drawable drawable) {
        mImgIcon.setImageDrawable(drawable);
    }

    public int getIconSize() {
        return mIconSize;
    }

    /**
     * The icon's parent is the inner RelativeLayout, so its params are
     * RelativeLayout.LayoutParams; both sides get the same size, and the text views, placed
     * relative to R.id.imgIcon, move with it.
     */
    public void setIconSize(int iconSize) {
        mIconSize = iconSize;
        LayoutParams layoutParams = (LayoutParams) mImgIcon.getLayoutParams();
        layoutParams.width = mIconSize;
        layoutParams.height = mIconSize;
        mImgIcon.setLayoutParams(layoutParams);
    }

    public CharSequence getText() {
        return mTxvText.getText();
    }

    public void setText(CharSequence text) {
        mTxvText.setText(text);
    }

    /**
     * Returns pixels, while setTextSize(float) reads its argument as sp, so passing this value
     * back unconverted changes the size wherever the text scale is not 1.
     */
    public float getTextSize() {
        return mTxvText.getTextSize();
    }

    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(int unit, float size) {
        mTxvText.setTextSize(unit, size);
    }

    public ColorStateList getTextColor() {
        return mTxvText.getTextColors();
    }

    public void setTextColor(ColorStateList colors) {
        mTxvText.setTextColor(colors);
    }

    public void setTextColor(int color) {
        mTxvText.setTextColor(color);
    }

    public CharSequence getDescribe() {
        return mTxvDesc.getText();
    }

    /**
     * A null or empty description hides the description view with GONE; any other text shows it.
     * The title's ALIGN_TOP and CENTER_VERTICAL rules are rewritten in both cases and set again
     * with setLayoutParams so the change takes effect. If this is never called, as when the XML
     * has no description attribute, the title keeps its top alignment from init and the empty
     * description view stays visible.
     */
    public void setDescribe(CharSequence describe) {
        mTxvDesc.setText(describe);
        LayoutParams layoutParams = (LayoutParams) mTxvText.getLayoutParams();
        if (describe == null || describe.length() == 0) {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, -1);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            mTxvDesc.setVisibility(GONE);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.imgIcon);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            mTxvDesc.setVisibility(VISIBLE);
        }
        mTxvText.setLayoutParams(layoutParams);
    }

    /**
     * Same unit split as the title: the getter returns pixels and the one-argument setter takes
     * sp.
     */
    public float getDescribeSize() {
        return mTxvDesc.getTextSize();
    }

    public void setDescribeSize(float size) {
        setDescribeSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setDescribeSize(int unit, float size) {
        mTxvDesc.setTextSize(unit, size);
    }

    public ColorStateList getDescribeColor() {
        return mTxvDesc.getTextColors();
    }

    public void setDescribeColor(ColorStateList colors) {
        mTxvDesc.setTextColor(colors);
    }

    public void setDescribeColor(int color) {
        mTxvDesc.setTextColor(color);
    }

    /**
     * Builds the views once; the ids matter because the text views' rules point at R.id.imgIcon.
     * The 10dp padding and 10dp left margins set the spacing, and the 3dp margins pull the title
     * down from the icon's top and the description up from its bottom.
     */
    private void init(Context context) {
        setClickable(true);
        setFocusable(true);

        int space = SystemMethod.dp2px(context, 10);
        int textSpace = SystemMethod.dp2px(context, 3);

        LayoutParams layoutParams0 = new LayoutParams(mDefIconSize, mDefIconSize);
        layoutParams0.setMargins(space, 0, 0, 0);
        mImgIcon = new ImageView(context);
        mImgIcon.setId(R.id.imgIcon);
        mImgIcon.setLayoutParams(layoutParams0);
        mImgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.addRule(RelativeLayout.RIGHT_OF, R.id.imgIcon);
        layoutParams1.addRule(RelativeLayout.ALIGN_TOP, R.id.imgIcon);
        layoutParams1.setMargins(space, textSpace, 0, 0);
        mTxvText = new TextView(context);
        mTxvText.setId(R.id.txvText);
        mTxvText.setLayoutParams(layoutParams1);
        mTxvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefTextSize);

        LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.RIGHT_OF, R.id.imgIcon);
        layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.imgIcon);
        layoutParams2.setMargins(space, 0, 0, textSpace);
        mTxvDesc = new TextView(context);
        mTxvDesc.setId(R.id.txvDesc);
        mTxvDesc.setLayoutParams(layoutParams2);
        mTxvDesc.setTextColor(getResources().getColor(R.color.gray));
        mTxvDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefDescSize);

        LayoutParams layoutParams3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(layoutParams3);
        layout.setPadding(space, space, space, space);
        layout.addView(mImgIcon);
        layout.addView(mTxvText);
        layout.addView(mTxvDesc);

        // The layout editor preview shows the launcher icon and the text "Text".
        if (isInEditMode()) {
            setIcon(R.drawable.ic_launcher);
            setText("Text");
        }

        // The inner layout spans the full width with wrapped height, and this outer view is the
        // one that is clickable and focusable.
        addView(layout);
    }
}
