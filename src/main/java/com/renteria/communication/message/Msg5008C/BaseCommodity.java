package com.renteria.communication.message.Msg5008C;

import com.expand.util.SystemMethod;
import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

/**
 * Base of the 5008C commodities: fill reads a flat run of ints, dates, strings, an account key and
 * refund details straight from the given buffer, and subclasses name their kind through
 * getCommodityType. MaintenanceFee calls this fill on a buffer cut from a length-prefixed block,
 * so the reads here see only that block.
 */
public abstract class BaseCommodity implements ISerialize {

	/**
	 * Commodity type codes; MaintenanceFee reports 2, and PurchaseBill parses only entries tagged
	 * 2.
	 */
	public static final int None = 0;
	public static final int CardDeposit = 1;
	public static final int MaintenanceFee = 2;

	public int getVersion() {
		return version;
	}

	private int version;

	public int getAmount() {
		return Amount;
	}

	private int Amount;

	
	public int getCommodityID() {
		return CommodityID;
	}

	private int CommodityID;

	
	public Date getGoodsFinishTime() {
		return GoodsFinishTime;
	}

	private Date GoodsFinishTime;

	
	public int getGoodsState() {
		return GoodsState;
	}

	private int GoodsState;

	
	public AccountKey getMJAccount() {
		return MJAccount;
	}

	private AccountKey MJAccount;

	
	public String getOrderNO() {
		return OrderNO;
	}

	private String OrderNO;


	public int getRefundAmount() {
		return RefundAmount;
	}

	private int RefundAmount;

	
	public int getRefundFailedReason() {
		return RefundFailedReason;
	}

	private int RefundFailedReason;

	
	public Date getRefundFinishTime() {
		return RefundFinishTime;
	}

	private Date RefundFinishTime;
	
	public String getRefundOrderNO() {
		return RefundOrderNO;
	}

	private String RefundOrderNO;

	
	public int getRefundState() {
		return RefundState;
	}

	private int RefundState;

	public abstract int getCommodityType();

	@Override
	public byte[] toBytes() {
		return new byte[0];
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		// Mark is kept so that an exception rewinds the buffer to where this commodity began
		// before the ParseException is thrown.
		int mark = buffer.position();
		try {
			// There is no length prefix here: the reads follow one another directly, so their
			// order is the wire order and must match the sender field for field.
			version = buffer.getInt();
			Amount = buffer.getInt();
			CommodityID = buffer.getInt();
			GoodsFinishTime = SerializeHelper.parseOADate(buffer);
			GoodsState = buffer.getInt();
			MJAccount = SerializeHelper.parseIMsgSerialize(buffer, AccountKey.class);
			OrderNO = SerializeHelper.parseString(buffer);

			// Refund fields follow the goods fields and the order number; an int read in the wrong
			// place would still parse but land in the wrong field.
			RefundAmount = buffer.getInt();
			RefundFailedReason = buffer.getInt();
			RefundFinishTime = SerializeHelper.parseOADate(buffer);
			RefundOrderNO = SerializeHelper.parseString(buffer);
			RefundState = buffer.getInt();
		} catch (Exception e) {
			((Buffer) buffer).position(mark);
			// The cast to Buffer above calls Buffer.position(int), whose signature is the same
			// across Java releases, unlike ByteBuffer's covariant override. The offset comes from
			// SystemMethod.getLineNumber(e), the stack trace is copied from e, and the cause set
			// is e's own cause rather than e.
			ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			parseException.setStackTrace(e.getStackTrace());
			parseException.initCause(e.getCause());
			throw parseException;
		}
	}

	@Override
	public String toString() {
		return "BaseCommodity{" +
				"version=" + version +
				", Amount=" + Amount +
				", CommodityID=" + CommodityID +
				", GoodsFinishTime=" + GoodsFinishTime +
				", GoodsState=" + GoodsState +
				", MJAccount=" + MJAccount +
				", OrderNO='" + OrderNO + '\'' +
				", RefundAmount=" + RefundAmount +
				", RefundFailedReason=" + RefundFailedReason +
				", RefundFinishTime=" + RefundFinishTime +
				", RefundOrderNO='" + RefundOrderNO + '\'' +
				", RefundState=" + RefundState +
				'}';
	}
}
