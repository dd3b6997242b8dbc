/*
 * Lists one floor's houses as editable price rows. Each row shows a name, a price with one decimal
 * and a unit. Each time a row is bound it gets a fresh FeeValueWatcher tied to that row's
 * CustomFeeInfo and the IAmountChanged callback. Since ListView recycles row views, the adapter
 * records the position of the price field last touched in index. When that row is bound again, it
 * asks for focus 100ms later.
 */
package com.renteria.view.expenses_v2;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.R;

import java.util.ArrayList;
import java.util.List;

public class RentFeeConfigItemEditAdapter extends BaseAdapter {
    private List<CustomFeeInfo> mHouseData;
    protected Context mContext;
    private IAmountChanged _changed;

    public RentFeeConfigItemEditAdapter(Context context, IAmountChanged changed) {
        mContext = context;
        _changed = changed;
        mHouseData = new ArrayList<CustomFeeInfo>();
    }

    public void addItem(CustomFeeInfo item) {
        mHouseData.add(item);
    }

    public void clear() {
        mHouseData.clear();
    }

    @Override
    public int getCount() {
        return mHouseData.size();
    }

    @Override
    public CustomFeeInfo getItem(int position) {
        return mHouseData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContinueView viewItem = null;
        // Reuses the holder kept in the tag of a recycled view, so findViewById runs once per row
        // view.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v2_item_custom_fee_config_edit, null);
            viewItem = new ContinueView(convertView);
            convertView.setTag(viewItem);
        } else {
            viewItem = (ContinueView) convertView.getTag();
        }

        // An index of -1 means no row has been touched, so no row asks for focus. Otherwise only
        // the row at that position does.
        viewItem.reset(touchListener, getItem(position), position, index == -1 ? false : index == position);

        return convertView;
    }

    protected class ContinueView {
        private TextView TxvName;
        private EditText EdtValue;
        private TextView TxvUnit;
        private FeeValueWatcher mValueChanged;

        public ContinueView(View view) {
            this.TxvName = (TextView) view.findViewById(R.id.txvName);
            this.EdtValue = (EditText) view.findViewById(R.id.edtValue);
            this.TxvUnit = (TextView) view.findViewById(R.id.txvUnit);

            // Hides the icon in the row layout.
            view.findViewById(R.id.imgIcon).setVisibility(View.GONE);
        }

        public void reset(View.OnTouchListener touchListener, CustomFeeInfo item, int position, boolean focus) {
            // Removes the previous watcher first. Otherwise a recycled EditText would still have a
            // watcher tied to the item it showed before.
            if (mValueChanged != null) {
                EdtValue.removeTextChangedListener(mValueChanged);
            }
            mValueChanged = new FeeValueWatcher(EdtValue, item, _changed);
            EdtValue.setOnTouchListener(touchListener);

            this.TxvName.setText(item.getName());
            // Shows one decimal place, so a price of 1500 appears as "1500.0".
            this.EdtValue.setText(String.format("%.1f", item.getPrice()));
            this.TxvUnit.setText(String.format("元/%s", item.getUnit()));

            // The watcher is added only after setText, so filling in the field this way is not
            // seen by the new watcher.
            EdtValue.addTextChangedListener(mValueChanged);
            // The position is stored in the tag so touchListener can read which row was touched.
            EdtValue.setTag(position);

            // Focus is cleared first so a recycled view does not keep focus from another row. When
            // focus is wanted, it is requested 100ms later through mHandler rather than right
            // away.
            EdtValue.clearFocus();
            if (focus) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EdtValue.requestFocus();
                    }
                }, 100);
            }
        }
    }

    private int index = -1; // 表示当前被选中的条目
    /**
     * Created with no arguments, so it posts to the Looper of the thread that builds this adapter.
     */
    private Handler mHandler = new Handler();
    /**
     * Records the touched row's position on finger-up. It returns false so the EditText still
     * handles the touch itself.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                index = (Integer) v.getTag();
            }
            return false;
        }
    };
}
