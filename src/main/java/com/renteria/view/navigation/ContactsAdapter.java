/*
 * Holds the tenant rows of the contact list and binds each one to the item_contacts_record layout.
 * Contacts fills it through clear, addItem and sort, then calls notifyDataSetChanged itself.
 * getDatas returns the live list, so changes made through it appear on the next redraw. Row views
 * are recycled, with a ContinueView holder kept in each view's tag.
 */
package com.renteria.view.navigation;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renteria.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 通讯录适配器
 */
public class ContactsAdapter extends BaseAdapter {

	protected Context mContext;

	/**
	 * 数据队列
	 */
	private List<ContactsRecord> mDatas;

	public ContactsAdapter(Context context)
	{
		this.mContext = context;
		this.mDatas = new ArrayList<>();
	}

	/**
	 * 添加新数据
	 */
	public void addItem(ContactsRecord item) {
		this.mDatas.add(item);
	}

	/**
	 * 清空数据
	 */
	public void clear() {
		this.mDatas.clear();
	}

	public List<ContactsRecord> getDatas() {
		return this.mDatas;
	}

	@Override
	public int getCount() {
		return this.mDatas.size();
	}

	@Override
	public ContactsRecord getItem(int position) {
		return this.mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the tenant id, so two rows for the same tenant in different rooms share an id.
		ContactsRecord record = this.getItem(position);

		return null == record ? 0 : record.LowUserId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContinueView v;

		// A new row view gets its holder stored as its tag, and a recycled view reuses that
		// holder, so findViewById runs once per view.
		if (null == convertView) {
			convertView = View.inflate(mContext, R.layout.item_contacts_record,null);

			v = new ContinueView(convertView);
			convertView.setTag(v);
		} else {
			v = (ContinueView) convertView.getTag();
		}

		v.reset(this.getItem(position));

		return convertView;
	}

	/**
	 * 数据排序
	 */
	public void sort() {
		Collections.sort(mDatas, new ContactsRecord.SortComparator());
	}

	protected class ContinueView {
		private TextView HouseView;
		private TextView NameView;
		private TextView PhoneView;
		private ImageView ImageCall;

		public void reset(ContactsRecord record) {
			NameView.setText(record.UserName);
			PhoneView.setText(record.PhoneNo);
			// A tenant without a room shows placeholder text instead of a blank cell. The call
			// icon is cleared when there is no phone number, which also resets a recycled view.
			if(TextUtils.isEmpty(record.HouseName)){
				HouseView.setText("未设置");
			}else{
				HouseView.setText(record.HouseName);
			}

			if(TextUtils.isEmpty(record.PhoneNo)){
				ImageCall.setImageBitmap(null);
			}else{
				ImageCall.setImageResource(R.drawable.ic_call);
			}
		}

		public ContinueView(View view) {
			HouseView = (TextView) view.findViewById(R.id.txvHouseName);
			NameView = (TextView) view.findViewById(R.id.txvUserName);
			PhoneView = (TextView) view.findViewById(R.id.txvPhoneNo);
			ImageCall = (ImageView) view.findViewById(R.id.imgCall);
		}
	}

	public static class ContactsRecord {
		public String ServerId;
		public int LowUserId;
		public String HouseName;
		public String UserName;
		public String Account;
		public String PhoneNo;
		public String BuildName;
		public String IdCardNo;

		/**
		 * Null or empty values become "" and all others are trimmed, so the comparator can call
		 * compareTo on UserName and PhoneNo without null checks.
		 */
		public ContactsRecord(String serverId, int lowUserId, CharSequence houseName, CharSequence userName, CharSequence phoneNo) {
			this.ServerId = serverId;
			this.LowUserId = lowUserId;

			if (TextUtils.isEmpty(houseName)) {
				this.HouseName = "";
			} else {
				this.HouseName = houseName.toString().trim();
			}

			if (TextUtils.isEmpty(userName)) {
				this.UserName = "";
			} else {
				this.UserName = userName.toString().trim();
			}

			if (TextUtils.isEmpty(phoneNo)) {
				this.PhoneNo = "";
			} else {
				this.PhoneNo = phoneNo.toString().trim();
			}
		}

		public boolean isEmptyPhoneNo() {
			return TextUtils.isEmpty(PhoneNo);
		}

		public static class SortComparator implements Comparator<ContactsRecord> {
			@Override
			public int compare(ContactsRecord lhs, ContactsRecord rhs) {
				// Records with a house name come first, ordered by house name descending, then by
				// user name and phone number, also descending. Records without a house name go
				// last and compare as equal, so the stable Collections.sort keeps them in their
				// added order. For example, 3-101, empty, 5-202 sorts to 5-202, 3-101, empty.
				int rtnValue;

				String lHouseName = lhs.HouseName;
				String rHouseName = rhs.HouseName;

				if (TextUtils.isEmpty(lHouseName)) {
					if (TextUtils.isEmpty(rHouseName)) {
						rtnValue = 0;
					} else {
						rtnValue = 1;
					}
				} else if (TextUtils.isEmpty(rHouseName)) {
					rtnValue = -1;
				} else {
					rtnValue = rHouseName.compareTo(lHouseName);
					if (rtnValue == 0) {
						rtnValue = rhs.UserName.compareTo(lhs.UserName);
						if (rtnValue == 0) {
							rtnValue = rhs.PhoneNo.compareTo(lhs.PhoneNo);
						}
					}
				}

				return rtnValue;
			}
		}
	}
}
