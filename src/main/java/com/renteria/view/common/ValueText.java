/*
 * Holds a value together with up to three display texts (left, middle, right), which are joined to
 * form the item's full text; the value is read back with a caller-supplied default. Static helpers
 * turn text into lowercase pinyin, or pinyin initials, from HanziToPinyin tokens.
 * DefaultComparator orders items by the initials of their full text and puts empty ones first.
 */
package com.renteria.view.common;

import android.text.TextUtils;

import com.renteria.unit.HanziToPinyin;

import java.util.ArrayList;
import java.util.Comparator;

public class ValueText {
	private Object mValue;
	/**
	 * The setters replace null with an empty string, while the constructors store whatever they
	 * are given.
	 */
	private CharSequence mLeftText = "", mMiddleText = "", mRightText = "";

	public static String getPinYin(String input) {
		ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(input);
		StringBuilder sb = new StringBuilder();
		if (tokens != null && tokens.size() > 0) {
			for (HanziToPinyin.Token token : tokens) {
				// 2: 拼音类型的 token
				if (2 == token.type) {
					sb.append(token.target);
				} else {
					// Tokens that are not pinyin keep their source text, so letters and digits
					// pass through unchanged before lowercasing.
					sb.append(token.source);
				}
			}
		}
		return sb.toString().toLowerCase();
	}

	public static String getPinYinInitial(String input) {
		ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(input);
		StringBuilder sb = new StringBuilder();
		if (tokens != null && tokens.size() > 0) {
			for (HanziToPinyin.Token token : tokens) {
				// The length check keeps substring(0, 1) from failing on an empty target; such
				// tokens fall back to their source text.
				if (2 == token.type && token.target.length() > 0) {
					// Only the first letter of each pinyin syllable is kept, e.g. a target of
					// "zhang" contributes "z".
					sb.append(token.target.substring(0, 1));
				} else {
					sb.append(token.source);
				}
			}
		}
		return sb.toString().toLowerCase();
	}

	@SuppressWarnings("unchecked")
	public <E> E getValue(E defValue) {
		E value = defValue;
		if (mValue != null) {
			// The cast is unchecked, so a stored value of a type other than E fails only where the
			// caller uses the result.
			value = (E) mValue;
		}
		return value;
	}

	/** 设置ID号 */
	public void setValue(Object id) {
		mValue = id;
	}

	public ValueText(Object value, CharSequence middleText) {
		mValue = value;
		mMiddleText = middleText;
	}
	
	public ValueText(Object value, CharSequence leftText, CharSequence rightText) {
		mValue = value;
		mLeftText = leftText;
		mRightText = rightText;
	}
	
	public CharSequence getLeftText() {
		return mLeftText;
	}

	public void setLeftText(CharSequence text) {
		if (text == null)
			mLeftText = "";
		else
			mLeftText = text;
	}
	
	public CharSequence getMiddleText() {
		return mMiddleText;
	}

	public void setMiddleText(CharSequence text) {
		if (text == null)
			mMiddleText = "";
		else
			mMiddleText = text;
	}

	public CharSequence getRightText() {
		return mRightText;
	}

	public void setRightText(CharSequence text) {
		if (text == null)
			mRightText = "";
		else
			mRightText = text;
	}

	public String getFullText() {
		// Formatting with %s calls toString on each part, so any styling on the texts is lost in
		// the full text.
		return String.format("%s%s%s", mLeftText, mMiddleText, mRightText);
	}


	/** 排列 */
	public static class DefaultComparator implements Comparator<ValueText> {
		@Override
		public int compare(ValueText lhs, ValueText rhs) {
			String lText = ValueText.getPinYinInitial(lhs.getFullText());
			String rText = ValueText.getPinYinInitial(rhs.getFullText());
			// Two empty initials compare equal, and an empty one sorts before a non-empty one;
			// otherwise plain String order applies, e.g. "lm" before "zs".
			return (TextUtils.isEmpty(lText)) ? (TextUtils.isEmpty(rText) ? 0 : -1) : (TextUtils.isEmpty(rText) ? 1 : lText.compareTo(rText));
		}
	}
}
