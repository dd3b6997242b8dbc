/*
 * Reads a maintenance-fee commodity as two length-prefixed blocks. The first is cut into its own
 * buffer and handed to BaseCommodity.fill. The second is read only when bytes remain after the
 * first, and it holds the building, the room, the authorization start time and the extension
 * amounts. If any read throws an exception, the buffer is rewound to where this entry began.
 */
package com.renteria.communication.message.Msg5008C;

import com.expand.util.SystemMethod;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

/**
 * 物业费商品
 */
public class MaintenanceFee extends BaseCommodity {

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public int getCommodityType() {
		// Matches BaseCommodity's MaintenanceFee code 2, the only tag PurchaseBill turns into this
		// class.
		return 2;
	}

	/**
	 * Separate from BaseCommodity's private version; getVersion returns this second block's
	 * version.
	 */
	private int version;
	
	
	public int getBuildingID() {
		return BuildingID;
	}

	private int BuildingID;
	
	public String getBuildingName() {
		return BuildingName;
	}

	private String BuildingName;
	
	public int getRoomID() {
		return RoomID;
	}

	private int RoomID;
	
	public String getRoomName() {
		return RoomName;
	}

	private String RoomName;
	
	public Date getAuthorBeginTime() {
		return AuthorBeginTime;
	}

	private Date AuthorBeginTime;
	
	
	public int getExtensionAmount() {
		return ExtensionAmount;
	}

	private int ExtensionAmount;
	
	
	public int getRealExtensionAmount() {
		return RealExtensionAmount;
	}

	private int RealExtensionAmount;


	@Override
	public void fill(ByteBuffer buffer) throws ParseException {

		int mark = buffer.position();
		try {
			// The prefix counts its own 4 bytes, so 40 means the next 36 bytes are the base
			// commodity. Giving super.fill a buffer of just those bytes stops its flat reads from
			// spilling into the second block.
			int size = buffer.getInt() - 4;
			if (size < 0 || size > buffer.remaining()) {
				throw new IllegalArgumentException("Invalid length: " + size);
			}
			byte[] bb = new byte[size];
			buffer.get(bb);
			super.fill(SerializeHelper.createBuffer(bb));
			// With no bytes left, the second block is absent and its fields keep their defaults, 0
			// or null.
			if (buffer.remaining() != 0){
				int length = buffer.getInt() - 4;
				if (length < 0 || length > buffer.remaining()) {
					throw new IllegalArgumentException("Invalid length: " + length);
				}
				byte[] bbb = new byte[length];
				buffer.get(bbb);
				ByteBuffer byteBuffer = SerializeHelper.createBuffer(bbb);
				version = byteBuffer.getInt();
				BuildingID = byteBuffer.getInt();
				BuildingName = SerializeHelper.parseString(byteBuffer);
				RoomID = byteBuffer.getInt();
				RoomName = SerializeHelper.parseString(byteBuffer);
				AuthorBeginTime = SerializeHelper.parseOADate(byteBuffer);
				ExtensionAmount = byteBuffer.getInt();
				RealExtensionAmount = byteBuffer.getInt();
			}
		} catch (Exception e) {
			((Buffer) buffer).position(mark);
			ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			parseException.setStackTrace(e.getStackTrace());
			parseException.initCause(e.getCause());
			throw parseException;
		}

	}

	@Override
	public String toString() {
		return "MaintenanceFee{" +
				"version=" + version +
				", BuildingID=" + BuildingID +
				", BuildingName='" + BuildingName + '\'' +
				", RoomID=" + RoomID +
				", RoomName='" + RoomName + '\'' +
				", AuthorBeginTime=" + AuthorBeginTime +
				", ExtensionAmount=" + ExtensionAmount +
				", RealExtensionAmount=" + RealExtensionAmount +
				'}';
	}
}
