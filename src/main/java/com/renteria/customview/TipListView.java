/*
 * Wraps an inner ListView and a header container in a vertical LinearLayout, layered inside a
 * FrameLayout over a centred icon-and-text empty view. setAdapter registers a DataSetObserver, and
 * on each data change it shows the list and header when the adapter has rows, otherwise only the
 * empty view. Click, selection and choice calls pass straight through to the inner list. The tip
 * text comes from the tipText styled attribute or from setTipText.
 */
package com.renteria.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.unit.L;

public class TipListView extends FrameLayout {

    private ListView mListView;
    private FrameLayout mHeader;
    private ListAdapter mAdapter;
    private IconTextView mNoDataView;

    /**
     * Keeps visibility in step with the adapter: list and header when there are rows, the empty
     * view alone when there are none.
     */
    private DataSetObserver mObserver = new DataSetObserver() {

        @Override
        public void onChanged() {

            // Exceptions are logged rather than thrown, so a failing visibility update does not
            // propagate out of the adapter's change notification.
            try {
                if (mAdapter != null && mAdapter.getCount() > 0) {
                    mNoDataView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mHeader.setVisibility(View.VISIBLE);
                } else {
                    mNoDataView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    mHeader.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                L.e("TipListView.adapterChanged", e);
            }

            super.onChanged();
        }

    };

    /**
     * No attributes are read here, so the tip text is whatever the empty view holds until
     * setTipText is called.
     */
    public TipListView(Context context) {
        super(context);
        init(context);
    }


    /**
     * Only this constructor, and the two-argument one that delegates to it, reads the tipText
     * attribute.
     */
    public TipListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        // Must run after init, because setTipText writes into the empty view that init creates.
        resetAttrs(context, attrs);
    }

    public CharSequence getTipText() {
        if (mNoDataView == null)
            return null;
        return mNoDataView.getText();
    }

    public void setTipText(CharSequence text) {
        if (mNoDataView != null)
            mNoDataView.setText(text);
    }

    public TipListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setAdapter(ListAdapter adapter) {
        // Detaching from the old adapter stops its changes from toggling this view.
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        mListView.setAdapter(adapter);
        // Only the header visibility is set here; for example, an empty adapter hides the header
        // but leaves the list visible and the empty view hidden until the observer fires.
        if (adapter != null && adapter.getCount() > 0)
            mHeader.setVisibility(View.VISIBLE);
        else
            mHeader.setVisibility(View.GONE);
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        mListView.setOnItemLongClickListener(listener);
    }

    public final AdapterView.OnItemLongClickListener getOnItemLongClickListener() {
        return mListView.getOnItemLongClickListener();
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mListView.setOnItemSelectedListener(listener);
    }

    public final AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return mListView.getOnItemSelectedListener();
    }

    public void setChoiceMode(int mode) {
        mListView.setChoiceMode(mode);
    }

    public void clearChoices() {
        mListView.clearChoices();
    }

    public int getCheckedItemCount() {
        return mListView.getCheckedItemCount();
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return mListView.getCheckedItemPositions();
    }

    public boolean isItemChecked(int position) {
        return mListView.isItemChecked(position);
    }

    public void setItemChecked(int position, boolean value) {
        mListView.setItemChecked(position, value);
    }


    /**
     * The header holds only the view most recently given here, because any earlier view is removed
     * first.
     */
    public void setHeaderView(View view) {
        mHeader.removeAllViews();
        mHeader.addView(view);
    }

    public void addFooterView(View view) {
        mListView.addFooterView(view);
    }

    /**
     * Forces the list and header visible whatever the data, until the next data change.
     */
    public void reset() {
        mNoDataView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mHeader.setVisibility(View.VISIBLE);
    }

    private void init(Context context) {
        // Zero height with weight 1 lets the list fill all the space left below the wrap-content
        // header.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lParams.weight = 1;

        mListView = new ListView(context);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        // A transparent selector, so pressed rows show no highlight.
        mListView.setSelector(R.color.transparent);
        mListView.setLayoutParams(lParams);

        mHeader = new FrameLayout(context);
        mHeader.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(mHeader);
        rootView.addView(mListView);

        // A 20 dp gap between icon and text and a 100 dp icon, converted to pixels.
        final int DRAWABLE_PADDING = SystemMethod.dp2px(context, 20);
        final int DRAWABLE_SIZE = SystemMethod.dp2px(context, 100);
        final int DRAWABLE_RESOURCE = R.drawable.ic_no_data;
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fParams.gravity = Gravity.CENTER;

        mNoDataView = new IconTextView(context);
        mNoDataView.setLayoutParams(fParams);
        mNoDataView.setCompoundDrawablePadding(DRAWABLE_PADDING);
        mNoDataView.setCompoundDrawablesWithIntrinsicBounds(0, DRAWABLE_RESOURCE, 0, 0);
        mNoDataView.setTextSize(18);
        mNoDataView.setTextColor(context.getResources().getColor(R.color.view_title));
        mNoDataView.setIconBounds(0, 0, DRAWABLE_SIZE, DRAWABLE_SIZE);
        mNoDataView.setVisibility(View.GONE);

        // The empty view is added first, so the root layout draws above it within the FrameLayout.
        addView(mNoDataView);
        addView(rootView);
    }

    private void resetAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TipListView);
        // Only attributes that were actually set are visited.
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.TipListView_tipText:
                    setTipText(a.getString(attr));
                    break;
            }
        }
        // recycle releases the TypedArray for reuse; any exception it throws is ignored.
        try {
            a.recycle();
        } catch (Exception e) {

        }
    }

}
