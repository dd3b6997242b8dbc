/*
 * A dialog for adding a fee item. Each time it is shown it fetches common fee items from the
 * server into a grid and preselects the first cell. The user picks a cell and, for the "其他" cell
 * only, types a name, then enters a unit price. On OK the input is validated and returned as a
 * CustomFeeInfo result. Names passed to the constructor are left out of the grid and rejected as
 * duplicates. changeCurFeeItem must run before OK, because it creates the _curFeeInfo that onClick
 * fills in.
 */
package com.renteria.view.expenses_v2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.customview.DecimalWatcher;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildFeeConfigAddDialog extends BaseTitleDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Backs the grid with a plain list kept in insertion order. addItem and clear do not notify
     * the view, so callers follow them with notifyDataSetChanged.
     */
    private static class MyAdapter extends BaseAdapter {
        private Context mContext;
        private List<FeeConfigItem> _datas;

        public MyAdapter(Context context) {
            mContext = context;
            _datas = new ArrayList<>();
        }

        public void addItem(FeeConfigItem item) {
            _datas.add(item);
        }

        @Override
        public int getCount() {
            return _datas.size();
        }

        @Override
        public FeeConfigItem getItem(int index) {
            return _datas.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The id is the position, so a click position indexes straight into _datas.
            return index;
        }

        public void clear() {
            _datas.clear();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView txv;
            // A new 40dp-high centred TextView is built only when the grid offers no recycled
            // cell; a recycled cell just gets its text replaced.
            if (view == null) {
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, SystemMethod.dp2px(mContext, 40.0F));
                txv = new TextView(mContext);

                txv.setBackgroundResource(R.drawable.bg_other_fee_item);
                txv.setLayoutParams(params);
                txv.setPadding(0, 0, 0, 0);
                txv.setGravity(Gravity.CENTER);
                view = txv;
            } else {
                txv = (TextView) view;
            }

            if (txv != null) {
                txv.setText(getItem(i).getName());
            }
            return view;
        }
    }

    /**
     * The grid cell currently shown as selected, kept so the next pick can clear its highlight.
     */
    private View _curItemButton;
    private GridView _gdvItems;
    private MyAdapter _adapter;

    private EditText _edtName;
    private EditText _edtPrice;
    private TextView _txvUnit;

    /**
     * Created in changeCurFeeItem with type, unit and max, then completed with name and price in
     * onClick before it becomes the result.
     */
    private CustomFeeInfo _curFeeInfo;
    /**
     * Names the caller already uses. They filter the fetched grid and block duplicate names on OK.
     */
    private List<String> _itemNames;

    public BuildFeeConfigAddDialog(BaseActivity activity, String... names) {
        super(activity, R.layout.v2_dialog_build_fee_config_add);
        setTitle("新增费用");

        _adapter = new MyAdapter(mActivity);
        _itemNames = new ArrayList<>();
        // Names are copied in the order given and duplicates are kept. A null varargs array leaves
        // the list empty.
        if (names != null && names.length > 0) {
            for (String name : names) {
                _itemNames.add(name);
            }
        }

        _gdvItems = (GridView) findViewById(R.id.gdvItems);
        _edtName = (EditText) findViewById(R.id.edtName);
        _edtPrice = (EditText) findViewById(R.id.edtPrice);
        _txvUnit = (TextView) findViewById(R.id.txvUnit);

        // 各类按钮
        View btnOk = findViewById(R.id.btnOk);

        _edtPrice.addTextChangedListener(new DecimalWatcher(_edtPrice, 1));

        // 设置监听器
        btnOk.setOnClickListener(this);
        _gdvItems.setOnItemClickListener(this);

        _gdvItems.setAdapter(_adapter);
    }

    @Override
    public void show() {
        super.show();
        // The list reloads on every show, so each opening gets fresh server data and a new default
        // selection.
        loadFeeNames();
    }

    @Override
    public void onClick(View v) {
        saveUseLog("Click", v);
        try {
            int id = v.getId();
            switch (id) {
                case R.id.btnOk:
                    // Both inputs are trimmed, so " abc " is checked and saved as "abc".
                    String itemName = _edtName.getText().toString().trim();
                    String itemCost = _edtPrice.getText().toString().trim();

                    if (TextUtils.isEmpty(itemName)) {
                        mActivity.showToastDialog("请输入费用名称");
                        return;
                    }

                    // Matching uses String.equals through List.contains, so only exactly equal
                    // names are rejected.
                    if (_itemNames.contains(itemName)) {
                        mActivity.showToastDialog("费用名称已存在，请换一个费用名称");
                        return;
                    }

                    if (TextUtils.isEmpty(itemCost)) {
                        mActivity.showToastDialog("请输入费用单价");
                        return;
                    } else {
                        double cost = 0.00;

                        // Input such as "1.2.3" fails parsing. The user sees a toast and the
                        // dialog stays open.
                        try {
                            cost = Double.parseDouble(itemCost);
                        } catch (Exception ex) {
                            mActivity.showToastDialog("您输入费用有误，请重新输入");
                            return;
                        }

                        // A price of "0" parses to 0.0 and is rejected here, so only strictly
                        // positive prices are accepted.
                        if (cost <= 0.00) {
                            mActivity.showToastDialog("费用单价必须大于等于零");
                            return;
                        } else {
                            _curFeeInfo.setName(itemName);
                            _curFeeInfo.setPrice(cost);

                            // The filled CustomFeeInfo is stored as the result with RESULT_OK, and
                            // then the dialog closes.
                            setResultExtras(_curFeeInfo);
                            setResultCode(Activity.RESULT_OK);
                            dismiss();
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            L.e("onClick", ex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FeeConfigItem item = _adapter.getItem(position);
        changeCurFeeItem(view, item);
    }

    /**
     * Moves the highlight to the tapped cell and resets the form for the chosen item. A fresh
     * CustomFeeInfo replaces the previous one.
     */
    private void changeCurFeeItem(View view, FeeConfigItem item) {
        if (_curItemButton != null) {
            _curItemButton.setSelected(false);
        }

        _curItemButton = view;
        _curItemButton.setSelected(true);

        // The "其他" cell unlocks the name field and starts from type 0 with an empty name. Every
        // other cell locks the name to the item's own name and type, then moves focus to the
        // price.
        if ("其他".equals(item.getName())) {
            _edtName.setText(null);
            _edtName.setEnabled(true);

            _curFeeInfo = new CustomFeeInfo(0, "", 0.00);

            _edtName.requestFocus();
        } else {
            _edtName.setText(item.getName());
            _edtName.setEnabled(false);

            _curFeeInfo = new CustomFeeInfo(item.getType(), item.getName(), 0.00);

            _edtPrice.requestFocus();
        }

        // Max and unit are copied in both branches.
        _curFeeInfo.setMax(item.getMax());
        _curFeeInfo.setUnit(item.getUnit());

        // The price is cleared on each switch. A unit of "月" makes the label read "元/月".
        _edtPrice.setText(null);
        _txvUnit.setText(String.format("元/%s", item.getUnit()));
    }

    private void loadFeeNames() {
        // Clearing at once keeps stale cells from showing while the request runs.
        _adapter.clear();
        _adapter.notifyDataSetChanged();

        // The mask stays up until onPostExecute or onCancelled closes it.
        showWaitingMask(20000, "正在获取费用项目...");
        new AsyncTask<Void, Void, String>() {
            // Filled on the background thread and read only in onPostExecute, which AsyncTask runs
            // after doInBackground returns.
            private List<FeeConfigItem> _items = new ArrayList<>();

            @Override
            protected String doInBackground(Void... params) {
                String msg = null;
                try {
                    String result = PrintServerHelper.getResponseResult(BuildFeeConfigAddDialog.this, "bill/GetCommonFee/");

                    // An empty response leaves _items empty with no error message, so the grid
                    // stays empty and nothing is preselected.
                    if (!TextUtils.isEmpty(result)) {
                        JSONArray obj = new JSONArray(result);
                        _items.clear();

                        for (int i = 0; i < obj.length(); i++) {
                            JSONObject item = obj.optJSONObject(i);

                            if (item != null) {
                                FeeConfigItem configItem = new FeeConfigItem(item);

                                // Items whose name the caller already uses are skipped.
                                if (!_itemNames.contains(configItem.getName())) {
                                    _items.add(configItem);
                                }
                            }
                        }

                        // "其他" is appended last, after any response that parsed.
                        _items.add(new FeeConfigItem(0, "其他"));
                    }
                } catch (Exception ex) {
                    L.e("GetCommonFee", ex);

                    // A message is returned only on failure. Items added before the exception stay
                    // in the list and are still shown.
                    msg = String.format("获取费用项目失败，%s", ex.getMessage());
                }

                return msg;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                closeWaitingMask();
            }

            @Override
            protected void onPostExecute(String msg) {
                _adapter.clear();
                for (FeeConfigItem feeItem : _items) {
                    _adapter.addItem(feeItem);
                }
                _adapter.notifyDataSetChanged();

                // Posting waits until the grid has laid out its children, so getChildAt(0) can
                // return the first cell to preselect. With no cells it returns null and nothing is
                // selected.
                _gdvItems.post(new Runnable() {
                    @Override
                    public void run() {
                        View view = _gdvItems.getChildAt(0);
                        if (view != null) {
                            changeCurFeeItem(view, _adapter.getItem(0));
                        }
                    }
                });

                closeWaitingMask();

                // The error toast appears after the mask closes, and it appears even when some
                // items were loaded.
                if (!TextUtils.isEmpty(msg)) {
                    mActivity.showToastDialog(msg);
                }
            }
        }.execute();
    }
}
