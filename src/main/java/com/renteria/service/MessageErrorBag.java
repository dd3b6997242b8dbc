/*
 * A message bag that holds only an error code and a description, both set by the caller. It always
 * reports itself as an error and as finished, serializes to null, and ignores any input passed to
 * fill.
 */
package com.renteria.service;

import com.renteria.communication.MessageBag;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MessageErrorBag extends MessageBag
{
	private int		mErrorCode;
	private String	mErrorDesc;

	public MessageErrorBag()
	{
		super(null);
	}

	@Override
	public boolean isError()
	{
		return true;
	}

	@Override
	public boolean isEnd()
	{
		return true;
	}

	@Override
	public byte[] toBytes()
	{
		return null;
	}

	@Override
	public void fill(ByteBuffer bb) throws ParseException
	{
	}

	@Override
	public int getResultCode()
	{
		return mErrorCode;
	}

	public void setResultCode(int mErrorCode)
	{
		this.mErrorCode = mErrorCode;
	}

	@Override
	public String getResultDescribe(String... namespress)
	{
		return mErrorDesc;
	}

	public void setResultDescribe(String mErrorDesc)
	{
		this.mErrorDesc = mErrorDesc;
	}
}
