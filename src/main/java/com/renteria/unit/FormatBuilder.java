/*
 * Wraps a StringBuilder whose insert and append first run String.format on the pattern and its
 * arguments, then add the formatted text.
 */
package com.renteria.unit;

public class FormatBuilder {
	private StringBuilder mStrBuilder;
	
	public FormatBuilder() {
		mStrBuilder = new StringBuilder();
	}
	
	public FormatBuilder(String sValue, Object... value) {
		mStrBuilder = new StringBuilder(String.format(sValue, value));
	}
	
	/**
	 * The offset counts characters of the text built so far, not of the pattern.
	 */
	public void insert(int offset, String sValue, Object... value) {
		mStrBuilder.insert(offset, String.format(sValue, value));
	}
	
	public void append(String sValue, Object... value) {
		mStrBuilder.append(String.format(sValue, value));
	}
	
	public int length() {
		return mStrBuilder.length();
	}
	
	@Override
	public String toString() {
		return mStrBuilder.toString();
	}
}
