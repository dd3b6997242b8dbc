/*
 * List adapter over ValueText items that renders each item into the left, middle and right
 * TextViews of the menu_item layout. Items are added, cleared or sorted directly on the backing
 * list, by default through the pinyin-initial comparator. None of these methods calls
 * notifyDataSetChanged, so callers must refresh the list themselves. findValue and contains look
 * items up by exact full text, getValue by position, and each falls back to a default.
 */
package com.renteria.view.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ValueTextAdapter extends BaseAdapter {
	private Context mContext;
	private List<ValueText> mDatas;

	public ValueTextAdapter(Context context) {
		mContext = context;
		mDatas = new ArrayList<ValueText>();
	}
	
	public void add(ValueText itemData) {
		mDatas.add(itemData);
	}
	
	/**重新添加数据<br>
	 * 重载本方法，清除数据后，添加新的数据<br>
	 * 最后调用一次 sort();
	 * */
	public void reload() {}
	
	public void sort() {
		sort(new ValueText.DefaultComparator());
	}
	
	public void sort(Comparator<ValueText> comparator) {
		Collections.sort(mDatas, comparator);
	}
	
	/** 查找值 */
	@SuppressWarnings("unchecked")
	public <E> E findValue(String text, E defValue) {
		for (ValueText vt : mDatas) {
			// The first match wins; a later item with the same full text is never reached.
			if (vt.getFullText().equals(text)) {
				// If the matched item holds null, the caller's default comes back, because
				// ValueText.getValue falls back to it.
				defValue = (E) vt.getValue(defValue);
				break;
			}
		}
		return defValue;
	}
	
	public boolean contains(String text) {
		for (ValueText vt : mDatas) {
			if (vt.getFullText().equals(text)) {
				return true;
			}
		}
		return false;
	}
	
	public void addAll(Collection<ValueText> collection) {
		mDatas.addAll(collection);
	}
	
	public void clear() {
		mDatas.clear();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public ValueText getItem(int position) {
		// Positions out of range give null instead of throwing, which lets getValue return its
		// default.
		return (position >= 0 && position < mDatas.size()) ? mDatas.get(position) : null;
	}
	
	@SuppressWarnings("unchecked")
	public <E> E getValue(int position, E defValue) {
		E value = defValue;
		ValueText catalog = getItem(position);
		if (catalog != null) {
			value = (E) catalog.getValue(defValue);
		}
		return value;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ValueTextView itemView;
		// A new row is inflated and its three TextViews are cached in a holder set as the row's
		// tag; recycled rows reuse that holder instead of calling findViewById again.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.menu_item, null);
			itemView = new ValueTextView();
			itemView.TxvLeft = (TextView) convertView.findViewById(R.id.txvLeft);
			itemView.TxvMiddle = (TextView) convertView.findViewById(R.id.txvMiddle);
			itemView.TxvRight = (TextView) convertView.findViewById(R.id.txvRight);
			convertView.setTag(itemView);
		} else {
			itemView = (ValueTextView) convertView.getTag();
		}

		// Relies on position being below getCount, as list views pass it; otherwise itemData would
		// be null.
		ValueText itemData = getItem(position);
		itemView.TxvLeft.setText(itemData.getLeftText());
		itemView.TxvMiddle.setText(itemData.getMiddleText());
		itemView.TxvRight.setText(itemData.getRightText());

		return convertView;
	}

	/**
	 * Holder kept in each row's tag so a recycled row can reach its TextViews directly.
	 */
	private class ValueTextView {
		public TextView TxvLeft;
		public TextView TxvMiddle;
		public TextView TxvRight;
	}
}
