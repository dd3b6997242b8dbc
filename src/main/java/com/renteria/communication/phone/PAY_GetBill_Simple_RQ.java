/*
 * Encodes a bill query from a date range, a server id, a payer phone number, an MAXAccount, a list
 * of AccountKey entries and a building id. The short constructor supplies defaults for the last
 * four, and the long one takes them all. toBytes writes every field in a fixed order, ending with
 * the building id. fill reads nothing; this message is only encoded.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.MAXAccount;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Simplified bill request. The three-argument constructor leaves payer phone null, the account and
 * key list empty, and the building id 0.
 */
public class PAY_GetBill_Simple_RQ extends MessageBag
{
	public static final int ID = 262283;
	
	private Date mStartTime;
	
	private Date mEndTime;
	
	private String mServerId;

	private String mPayerPhoneNO;

	private MAXAccount mIDAccount;

	private List<AccountKey> mAccountKeys;

	private int mBuildingID;

	public PAY_GetBill_Simple_RQ(Date startTime, Date endTime, String serverId)
	{
		super(new MAMessageHead(ID));
		this.mStartTime = startTime;
		this.mEndTime = endTime;
		this.mServerId = serverId;
		// A fresh MAXAccount and an empty list make both fields non-null. The list then encodes as
		// a count of 0 followed by no keys.
		this.mIDAccount = new MAXAccount();
		this.mAccountKeys = new ArrayList<AccountKey>();
	}

	public PAY_GetBill_Simple_RQ(Date startTime, Date endTime, String serverId, String payerPhone,
			MAXAccount idAccount, List<AccountKey> accountKeyList, int buildingID)
	{
		super(new MAMessageHead(ID));
		this.mStartTime = startTime;
		this.mEndTime = endTime;
		this.mServerId = serverId;
		this.mPayerPhoneNO=payerPhone;
		this.mIDAccount=idAccount;
		// The caller's list is stored as passed, not copied. A null list makes toBytes throw at
		// size(), so the logged, partial body stops after mIDAccount.
		this.mAccountKeys=accountKeyList;
		this.mBuildingID=buildingID;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException
	{
		buffer.position();
	}

	@Override
	public byte[] toBytes()
	{
		ByteSerialize buffer = new ByteSerialize();
		try
		{
			buffer.putDateToString(mStartTime);//开始时间
			buffer.putDateToString(mEndTime);//结束时间
			buffer.putInt(0);//0 本人 ，1被代付人的电话
			buffer.putServerId(mServerId, true);//服务器ID
			buffer.putString(mPayerPhoneNO);//被代付人账号
			buffer.putInt(2);//精简账单     ，1打印账单
			buffer.put(mIDAccount);
			buffer.putInt(mAccountKeys.size());//被付费帐户负责人的基本公寓账户标识集合长度
			for (AccountKey accountKey : mAccountKeys) {
				buffer.put(accountKey);//被付费帐户负责人的基本公寓账户标识集合
			}
			buffer.putInt(mBuildingID);//被付费楼房id
		}
		catch (Exception e)
		{
			L.e(getClass().getSimpleName() ,e);
		}
		return buffer.toArray();
	}

}
