/*
 * Stand-in for the ID-card recognition library's result (com.idcard): the fields read by
 * IdCardHelper from the text file beside a photo. Not the real library.
 */
package com.idcard;

public class IdCardInfo {
	private String mName;
	private String mCardNum;
	private String mAddress;
	private String mPortrait;
	private String mCardImage;

	IdCardInfo() {
	}

	IdCardInfo(String name, String cardNum, String address, String portrait, String cardImage) {
		mName = name;
		mCardNum = cardNum;
		mAddress = address;
		mPortrait = portrait;
		mCardImage = cardImage;
	}

	/** Nothing was recognised: no name and no card number. */
	public boolean isEmpty() {
		return (mName == null || mName.isEmpty()) && (mCardNum == null || mCardNum.isEmpty());
	}

	public String getName() {
		return mName;
	}

	public String getCardNum() {
		return mCardNum;
	}

	public String getAddress() {
		return mAddress;
	}

	/** Path of the portrait image (the stand-in crops nothing: the photo itself). */
	public String getPortrait() {
		return mPortrait;
	}

	/** Path of the card image (the photo itself). */
	public String getCardImage() {
		return mCardImage;
	}
}
