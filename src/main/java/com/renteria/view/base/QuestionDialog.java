/*
 * Builds a confirm dialog from the dialog_question layout, with a description line and one or two
 * buttons. Their labels, result codes and highlight come from a ButtonStyle. Clicking either
 * button goes through a debounced OnOneClick that logs the click, stores that button's value as
 * the result code and then dismisses. refreshButtonStyle sets the look once in the constructor: a
 * style without cancel text shows a single filled OK button, otherwise isOkDefault picks which of
 * the two buttons is filled.
 */
package com.renteria.view.base;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;

public class QuestionDialog extends BaseMaskDialog {
	private ButtonStyle mBtnStyle;

	protected TextView mTxvDescribe;
	protected Button mBtnOk;
	protected Button mBtnCancel;

	/**
	 * Only subclasses can choose a gravity; the public constructor fixes it to Gravity.CENTER.
	 * btnStyle must be non-null, because refreshButtonStyle reads it right away.
	 */
	protected QuestionDialog(BaseActivity activity, CharSequence title, CharSequence describe, ButtonStyle btnStyle, int gravity) {
		super(activity, R.layout.dialog_question, gravity);
		setTitle(title);
		this.mIsShowTop = true;
		this.mBtnStyle = btnStyle;

		this.mTxvDescribe = (TextView) findViewById(R.id.txvDescribe);
		this.mBtnOk = (Button) findViewById(R.id.btnOk);
		this.mBtnCancel = (Button) findViewById(R.id.btnCancel);
		// 初始化界面文字
		this.mTxvDescribe.setText(describe);
		// mOnClick is a field initializer, and field initializers run right after the super
		// constructor returns, so it is already set here.
		this.mBtnOk.setOnClickListener(mOnClick);
		this.mBtnCancel.setOnClickListener(mOnClick);
		setDescribe(describe);
		setAutoClose(false);
		refreshButtonStyle();
	}

	public QuestionDialog setDescribe(CharSequence describe) {
		if (mTxvDescribe != null) {
			mTxvDescribe.setText(describe);
		}
		return this;
	}

	public QuestionDialog(BaseActivity activity, CharSequence title, CharSequence describe, ButtonStyle btnStyle) {
		this(activity, title, describe, btnStyle, Gravity.CENTER);
	}
	

	/**
	 * Runs once from the constructor, after the three views are looked up, so the buttons are
	 * non-null here.
	 */
	private void refreshButtonStyle() {
		this.mBtnOk.setText(this.mBtnStyle.getOkText());
		CharSequence cancelText = this.mBtnStyle.getCancelText();
		// Empty means null or zero length, so the styles built from okText alone or from (okText,
		// okValue) get a single button.
		if (TextUtils.isEmpty(cancelText)) {
			this.mBtnOk.setBackgroundResource(R.drawable.bg_button);
			this.mBtnOk.setTextColor(getResources().getColor(R.color.white));
			this.mBtnCancel.setVisibility(View.GONE);
		} else {
			this.mBtnCancel.setText(this.mBtnStyle.getCancelText());
			this.mBtnCancel.setVisibility(View.VISIBLE);
			// The default button gets bg_button with white text; the other gets bg_button_light
			// with view_foreground text.
			if (this.mBtnStyle.isOkDefault()) {
				this.mBtnOk.setBackgroundResource(R.drawable.bg_button);
				this.mBtnOk.setTextColor(getResources().getColor(R.color.white));
				this.mBtnCancel.setBackgroundResource(R.drawable.bg_button_light);
				this.mBtnCancel.setTextColor(getResources().getColor(R.color.view_foreground));
			} else {
				this.mBtnOk.setBackgroundResource(R.drawable.bg_button_light);
				this.mBtnOk.setTextColor(getResources().getColor(R.color.view_foreground));
				this.mBtnCancel.setBackgroundResource(R.drawable.bg_button);
				this.mBtnCancel.setTextColor(getResources().getColor(R.color.white));
			}
		}
	}

	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);
			try {
				// Only btnOk and btnCancel carry this listener; dismiss follows whichever was
				// pressed, and an exception in either step is logged, not thrown.
				switch (v.getId()) {
				case R.id.btnOk:
					setResultCode(mBtnStyle.getOkValue());
					break;
				case R.id.btnCancel:
					setResultCode(mBtnStyle.getCancelValue());
					break;
				}
				dismiss();
			} catch (Exception e) {
				L.e("QuestionDialog.onClick", e);
			}
		}
	};

	/**
	 * 按钮类型， 目前只能有两个按钮，其中一个定位为“确定”（ok:true），另外一个定位为“取消”（ok:false）；目前不支持多个按钮功能
	 */
	public static class ButtonStyle {
		private CharSequence mOkText;
		/**
		 * Result code for OK; constructors that omit it use -1.
		 */
		private int mOkValue;

		private CharSequence mCancelText;
		/**
		 * Result code for cancel; constructors that omit it use 0.
		 */
		private int mCancelValue;

		/**
		 * Defaults to true and only matters when cancel text is given.
		 */
		private boolean mIsOkDefault;

		public CharSequence getOkText() {
			return mOkText;
		}

		public int getOkValue() {
			return mOkValue;
		}

		public CharSequence getCancelText() {
			return mCancelText;
		}

		public int getCancelValue() {
			return mCancelValue;
		}

		public boolean isOkDefault() {
			return mIsOkDefault;
		}

		public ButtonStyle(CharSequence okText) {
			this(okText, -1);
		}

		public ButtonStyle(CharSequence okText, int okValue) {
			this(okText, okValue, null, 0, true);
		}

		/**
		 * Example: new ButtonStyle("Yes", "No") gives OK value -1, cancel value 0, and OK as the
		 * filled button.
		 */
		public ButtonStyle(CharSequence okText, CharSequence cancelText) {
			this(okText, -1, cancelText, 0, true);
		}

		public ButtonStyle(CharSequence okText, CharSequence cancelText, int cancelValue) {
			this(okText, -1, cancelText, cancelValue, true);
		}

		public ButtonStyle(CharSequence okText, int okValue, CharSequence cancelText) {
			this(okText, okValue, cancelText, 0, true);
		}

		public ButtonStyle(CharSequence okText, CharSequence cancelText, boolean isOkDefault) {
			this(okText, -1, cancelText, 0, isOkDefault);
		}

		public ButtonStyle(CharSequence okText, CharSequence cancelText, int cancelValue, boolean isOkDefault) {
			this(okText, -1, cancelText, cancelValue, isOkDefault);
		}

		public ButtonStyle(CharSequence okText, int okValue, CharSequence cancelText, boolean isOkDefault) {
			this(okText, okValue, cancelText, 0, isOkDefault);
		}

		/**
		 * Every other constructor ends here; nothing is validated, so a null okText leaves the OK
		 * button blank.
		 */
		public ButtonStyle(CharSequence okText, int okValue, CharSequence cancelText, int cancelValue, boolean isOkDefault) {
			this.mOkText = okText;
			this.mOkValue = okValue;
			this.mCancelText = cancelText;
			this.mCancelValue = cancelValue;
			this.mIsOkDefault = isOkDefault;
		}
	}
}
