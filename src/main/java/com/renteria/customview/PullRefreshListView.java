/*
 * Implements a pull-to-refresh list. A header view is inflated at construction and hidden by a
 * negative top padding equal to its measured height, and onTouchEvent reveals it as the user drags
 * down from the top of the list. The scroll callback records the first visible position, so a drag
 * is only tracked while the list sits at its top. Finger movement drives a state machine among
 * DONE, PULL_TO_REFRESH and RELEASE_TO_REFRESH, and changeHeaderViewByState applies the padding
 * for each state. Releasing in RELEASE_TO_REFRESH enters REFRESHING and calls the listener, which
 * must later call onRefreshComplete to collapse the header and accept touches again.
 */
package com.renteria.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.renteria.R;
import com.renteria.unit.L;

public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

    private static final String DATE_FORMAT_STR = "yyyy年MM月dd日 HH:mm";
    private static final int RELEASE_TO_REFRESH = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int DONE = 3;
    private static final int LOADING = 4;

    /**
     * Finger travel is divided by this to get the header offset, so a 300-pixel drag reveals 100
     * pixels of header.
     */
    private static final int RATIO = 3;

    /**
     * First visible adapter position reported by onScroll; 0 means the header row is at the top,
     * so a pull may start.
     */
    private int mFirstItemIndex;

    /**
     * Stays REFRESHING until addHeadView reaches its end, so in edit mode, or if inflation returns
     * null, onTouchEvent keeps consuming every touch.
     */
    private int mHeadState = REFRESHING;

    private boolean mCanRefresh = true;

    /**
     * True once a start Y has been recorded for the current gesture; it is cleared on up and on
     * cancel.
     */
    private boolean mIsRecored;

    /**
     * Set on entering RELEASE_TO_REFRESH and cleared when the state returns to PULL_TO_REFRESH or
     * the gesture ends.
     */
    private boolean mIsBack;

    @SuppressWarnings("unused")
    private int mHeadViewWidth;

    /**
     * Measured header height, used both as the hidden padding and as the cap on the pull offset.
     */
    private int mHeadViewHeight;

    private View mHeadView;

    private int mStartY;

    private LayoutInflater mInflater;

    private OnRefreshListener mRefreshListener;

    private ProgressBar mProgressBar;

    public interface OnRefreshListener {
        public void onRefresh();
    }

    public boolean isRefreshing() {
        return mHeadState == REFRESHING;
    }

    public boolean getCanRefresh() {
        return mCanRefresh;
    }

    public PullRefreshListView setCanRefresh(boolean canRefresh) {
        mCanRefresh = canRefresh;
        return this;
    }

    /**
     * A null listener is ignored, which leaves the previous listener and the mCanRefresh flag
     * unchanged; a non-null one also re-enables pulling.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        if (refreshListener != null) {
            mRefreshListener = refreshListener;
            mCanRefresh = true;
        }
    }

    public PullRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        setCacheColorHint(0);
        mInflater = LayoutInflater.from(context);
        addHeadView();
        // The list listens to its own scrolling so that mFirstItemIndex is always current when
        // touches arrive.
        setOnScrollListener(this);
    }

    @SuppressLint("InflateParams")
    private void addHeadView() {

        if (isInEditMode())
            return;

        // Inflating with a null root leaves the header without layout params, so measureView falls
        // back to MATCH_PARENT width and WRAP_CONTENT height.
        mHeadView = mInflater.inflate(R.layout.item_head_refresh, null);
        if (mHeadView == null)
            return;

        mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
        // The header must be measured before it is attached, because its height is needed right
        // away to hide it.
        measureView(mHeadView);

        mHeadViewHeight = mHeadView.getMeasuredHeight();
        mHeadViewWidth = mHeadView.getMeasuredWidth();

        // A top padding of minus the height pushes the content out of view; for example, a
        // 150-pixel header gets -150.
        mHeadView.setPadding(0, -1 * mHeadViewHeight, 0, 0);
        mHeadView.invalidate();

        L.v("size", "width:" + mHeadViewWidth + " height:" + mHeadViewHeight);

        // Added as a non-selectable header, so it occupies adapter position 0.
        addHeaderView(mHeadView, null, false);

        mHeadState = DONE;

    }

    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A positive pixel height is measured exactly; MATCH_PARENT, WRAP_CONTENT or 0 are
        // measured UNSPECIFIED, so the header takes its natural content height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstItemIndex = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches are consumed without scrolling while a refresh is running
        if (isRefreshing())
            return true;
        // With refreshing disabled, the view behaves as a plain ListView.
        if (!mCanRefresh)
            return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A start point is only taken when the list is at its top, and only once per
                // gesture.
                if (mFirstItemIndex == 0 && !mIsRecored) {
                    mIsRecored = true;
                    mStartY = (int) event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mHeadState != REFRESHING && mHeadState != LOADING) {
                    if (mHeadState == DONE) {

                    }
                    // A release before the header is fully revealed collapses it without
                    // refreshing.
                    if (mHeadState == PULL_TO_REFRESH) {
                        mHeadState = DONE;
                        changeHeaderViewByState();
                    }
                    // Without a listener, the refresh completes at once: the header is shown and
                    // then collapsed again.
                    if (mHeadState == RELEASE_TO_REFRESH) {
                        onRefreshBegin();
                        if (mRefreshListener != null) {
                            mRefreshListener.onRefresh();
                        } else {
                            onRefreshComplete();
                        }
                    }
                }
                // Per-gesture flags are reset so that the next drag records a fresh start Y.
                mIsRecored = false;
                mIsBack = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled pull collapses the header without refreshing.
                if (mHeadState == PULL_TO_REFRESH || mHeadState == RELEASE_TO_REFRESH) {
                    mHeadState = DONE;
                    changeHeaderViewByState();
                }
                mIsRecored = false;
                mIsBack = false;
                break;

            case MotionEvent.ACTION_MOVE:
                int tempY = (int) event.getY();

                // A drag that began below the top starts tracking once the list reaches its top
                // mid-gesture, using the current Y as the start.
                if (!mIsRecored && mFirstItemIndex == 0) {
                    mIsRecored = true;
                    mStartY = tempY;
                }

                if (mHeadState != REFRESHING && mIsRecored && mHeadState != LOADING) {

                    // For example, a start of 100 and a current Y of 400 give an offset of 100,
                    // which is then capped at the header height.
                    int off = (tempY - mStartY) / RATIO;

                    if (off > mHeadViewHeight)
                        off = mHeadViewHeight;

                    // setSelection(0) keeps the list pinned to its top while the header is pulled.
                    if (mHeadState == RELEASE_TO_REFRESH) {
                        setSelection(0);
                        // Pulling back below full height moves the state to PULL_TO_REFRESH;
                        // moving above the start point collapses the header to DONE.
                        if (off < mHeadViewHeight && tempY - mStartY > 0) {
                            mHeadState = PULL_TO_REFRESH;
                            changeHeaderViewByState();
                        } else if (tempY - mStartY <= 0) {
                            mHeadState = DONE;
                            changeHeaderViewByState();
                        }
                    }
                    if (mHeadState == PULL_TO_REFRESH) {
                        setSelection(0);
                        // Reaching the full header height arms the refresh.
                        if (off >= mHeadViewHeight) {
                            mHeadState = RELEASE_TO_REFRESH;
                            mIsBack = true;
                            changeHeaderViewByState();
                        } else if (tempY - mStartY <= 0) {
                            mHeadState = DONE;
                            changeHeaderViewByState();
                        }
                    }

                    // From DONE, any downward movement starts a pull, and the padding below is
                    // applied in the same event.
                    if (mHeadState == DONE && tempY - mStartY > 0) {
                        mHeadState = PULL_TO_REFRESH;
                        changeHeaderViewByState();
                    }

                    if (mHeadState == PULL_TO_REFRESH) {
                        // For a 150-pixel header and an offset of 60, the padding is -90, so 60
                        // pixels of header show.
                        mHeadView.setPadding(0, -1 * mHeadViewHeight + off, 0, 0);
                    }

                    if (mHeadState == RELEASE_TO_REFRESH) {
                        // Because the offset is capped at the height, the padding never goes above
                        // 0 here.
                        mHeadView.setPadding(0, off - mHeadViewHeight, 0, 0);
                    }
                }
                break;
            default:
                break;
        }
        // After the header handling, the event still reaches the ListView so normal scrolling
        // continues.
        return super.onTouchEvent(event);
    }


    /**
     * Only REFRESHING and DONE change the padding; the padding for a pull in progress is set
     * directly in onTouchEvent.
     */
    private void changeHeaderViewByState() {
        switch (mHeadState) {
            case PULL_TO_REFRESH:
                if (mIsBack) {
                    mIsBack = false;
                }

                break;

            case REFRESHING:
                mHeadView.setPadding(0, 0, 0, 0);

                break;
            case DONE:
                mHeadView.setPadding(0, -1 * mHeadViewHeight, 0, 0);

                break;
            default:
                break;
        }
    }

    /**
     * Can be called directly to show the header in the refreshing position; while in this state,
     * all touches are consumed.
     */
    public void onRefreshBegin() {
        if (mHeadState != REFRESHING) {
            mHeadState = REFRESHING;
            changeHeaderViewByState();
        }
    }


    /**
     * Unconditionally collapses the header and returns to DONE, which makes pulling possible
     * again.
     */
    public void onRefreshComplete() {
        mHeadState = DONE;
        changeHeaderViewByState();
    }

}
