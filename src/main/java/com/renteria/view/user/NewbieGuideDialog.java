/*
 * Shows four guide pages in a ViewPager with a row of dots, one per page, and the highlighted dot
 * follows the selected page. The adapter inflates every page up front and wires the button on the
 * last page to this dialog's onClick, which dismisses it. From Lollipop on, show saves the
 * activity window's status bar colour and replaces it, and onDismissed restores the saved colour.
 */
package com.renteria.view.user;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.expand.util.IntentData;
import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseDialog;

import java.util.ArrayList;

/**
 * 新手引导对话框
 */

public class NewbieGuideDialog extends BaseDialog implements ViewPager.OnPageChangeListener,View.OnClickListener {
    private ViewPager _pagerGuide;
    private LinearLayout _layoutPoint;
    private GuidePagerAdapter _guideAdapter;
    /**
     * Index of the current page, which is also the index of the highlighted dot; it starts at the
     * first page.
     */
    private int _guideIndex = 0;
    /**
     * Written only in show, on Lollipop and later.
     */
    private int oldStatusBarColor;

    public NewbieGuideDialog(BaseActivity context) {
        super(context);
        setTitle("新手引导");
        mIsShowTop = true;

        View view = View.inflate(mActivity,R.layout.dialog_newbie_guide,null);
        addView(view);

        _pagerGuide = (ViewPager) findViewById(R.id.pagerGuide);
        _layoutPoint = (LinearLayout) findViewById(R.id.layoutPoint);

        if (_guideAdapter == null)
            _guideAdapter = new GuidePagerAdapter(this);
        _pagerGuide.setOnPageChangeListener(this);
        _pagerGuide.setAdapter(_guideAdapter);
        _pagerGuide.setCurrentItem(_guideIndex);

        _layoutPoint.removeAllViews();
        // Adds one 9dp dot with 6dp side margins for each page, so four pages give four dots; the
        // dot at _guideIndex gets oval_bcbcbc and the others get oval_efefef.
        for (int i = 0; i < _guideAdapter.getCount(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SystemMethod.dp2px(mActivity, 9),
                    SystemMethod.dp2px(mActivity, 9));
            params.setMargins(SystemMethod.dp2px(mActivity, 6), 0, SystemMethod.dp2px(mActivity, 6), 0);

            View view1 = new View(mActivity);
            view1.setBackgroundResource(i == _guideIndex ? R.drawable.oval_bcbcbc : R.drawable.oval_efefef);
            view1.setLayoutParams(params);
            _layoutPoint.addView(view1);
        }
    }



    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnTryExperience:
                    dismiss();
                    break;
            }
        }
        catch (Exception e) {
            L.e(getLogTag("onClick"), e);
        }
        finally {
            saveUseLog("Click", v);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Resets the old dot before moving the index and highlighting the new dot; the bounds
        // checks guard against a position with no matching dot.
        if (_guideIndex >= 0 && _guideIndex < _layoutPoint.getChildCount()) {
            _layoutPoint.getChildAt(_guideIndex).setBackgroundResource(R.drawable.oval_efefef);
        }
        this._guideIndex = position;
        if (_guideIndex >= 0 && _guideIndex < _layoutPoint.getChildCount()) {
            _layoutPoint.getChildAt(_guideIndex).setBackgroundResource(R.drawable.oval_bcbcbc);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void show() {
        super.show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = mActivity.getWindow();
			oldStatusBarColor = window.getStatusBarColor();
			int newStatusBarColor = getResources().getColor(R.color.white);
			// The system-bar-background flag is cleared only when both the new status bar colour
			// and the navigation bar colour are black, and added otherwise.
			if (newStatusBarColor == Color.BLACK && window.getNavigationBarColor() == Color.BLACK)
				window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			else
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(newStatusBarColor);
		}
    }

    @Override
    protected void onDismissed(int resultCode, IntentData data) {
        super.onDismissed(resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = mActivity.getWindow();
			// Mirrors show using the saved colour, so the activity gets its earlier status bar
			// colour back.
			if (oldStatusBarColor == Color.BLACK && window.getNavigationBarColor() == Color.BLACK)
				window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			else
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(oldStatusBarColor);
        }
    }

    private static class GuidePagerAdapter extends PagerAdapter {
        /**
         * All pages are kept for the adapter's lifetime. instantiateItem returns the page view
         * itself, which is why isViewFromObject compares by identity.
         */
        private final ArrayList<View> views = new ArrayList<>();

        public GuidePagerAdapter(NewbieGuideDialog dialog) {
            View page1 = View.inflate(dialog.getContext(),R.layout.newbie_guide_page_1,null);
            View page2 = View.inflate(dialog.getContext(),R.layout.newbie_guide_page_2,null);
            View page3 = View.inflate(dialog.getContext(),R.layout.newbie_guide_page_3,null);
            View page4 = View.inflate(dialog.getContext(),R.layout.newbie_guide_page_4,null);

            views.add(page1);
            views.add(page2);
            views.add(page3);
            views.add(page4);

            View mBtnTryExperience = page4.findViewById(R.id.btnTryExperience);
            mBtnTryExperience.setOnClickListener(dialog);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * Detaches the page from the pager, but the list keeps it so instantiateItem can add the
         * same view again later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position));
            return views.get(position);
        }
    }
}
