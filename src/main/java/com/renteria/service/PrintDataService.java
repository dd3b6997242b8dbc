/*
 * Drives a paired Bluetooth printer over an RFCOMM socket by writing raw command bytes and
 * GBK-encoded text. connect must succeed before any output. Every write goes through
 * sendDataToStream, which writes and flushes at once, and shows a toast instead of throwing when
 * the write fails or no stream is open. Formatting is chosen with the COMMAND_ constants, which
 * index rows of byteCommands, while line-spacing and QR code bytes are built per call.
 */
package com.renteria.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.widget.Toast;

import com.renteria.unit.L;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class PrintDataService {
	/**
	 * Each constant is a row index into byteCommands, so the two must stay in the same order.
	 */
	public static final int COMMAND_RESET					= 0;
	public static final int COMMAND_FEED					= 1;
	public static final int COMMAND_NORMAL					= 2;
	public static final int COMMAND_NORMAL_BOLD				= 3;
	public static final int COMMAND_2HEIGHT					= 4;
	public static final int COMMAND_2HEIGHT_BOLD	= 5;
	public static final int COMMAND_2WIDTH				= 6;
	public static final int COMMAND_2WIDTH_BOLD		= 7;
	public static final int COMMAND_2SIZE					= 8;
	public static final int COMMAND_2SIZE_BOLD		= 9;
	public static final int COMMAND_JUSTIFICATION_LEFT					= 10;
	public static final int COMMAND_JUSTIFICATION_CENTER				= 11;
	public static final int COMMAND_JUSTIFICATION_RIGHT				= 12;

    private Context context = null;
    private BluetoothDevice mDevice = null;
    private BluetoothSocket bluetoothSocket = null;
    private OutputStream outputStream = null;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // 串口的UUID
    private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
	final byte[][] byteCommands = {
			{ 0x1b, 0x40,									// 复位打印机
			},
			{ 0x1b, 0x64, 0x04, 0x0a,			// 走纸到行首
			},
			{ 0x1b, 0x21, 0x00,							// 正常大小
			},
			{ 0x1b, 0x21, 0x08,							// 加粗，正常大小
			},
			{ 0x1b, 0x21, 0x10,							// Select double-height
			},
			{ 0x1b, 0x21, 0x18,							// Select bold double-height
			},
			{ 0x1b, 0x21, 0x20,							// Select double-width
			},
			{ 0x1b, 0x21, 0x28, 						// Select bold double-width
			},
			{ 0x1b, 0x21, 0x30, 						// Select double-height and double-width
			},
			{ 0x1b, 0x21, 0x38,							// Select bold double-height and double-width
			},
			{ 0x1b, 0x61, 0x00, 						// 居左
			},
			{ 0x1b, 0x61, 0x01, 						// 居中
			},
			{ 0x1b, 0x61, 0x02, 						// 居右
			}
	};

    public PrintDataService(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Closes any earlier link first. An invalid address makes getRemoteDevice throw
	 * IllegalArgumentException, and an unbonded device throws IOException. A failure while opening
	 * the socket is logged and returns false, leaving the stream null, so later writes only show a
	 * toast.
	 */
	public boolean connect(String deviceAddress) throws IOException 
	{
		this.disconnect();
		BluetoothDevice printerDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
		// 查看配对状态
		if (printerDevice.getBondState() != BluetoothDevice.BOND_BONDED)
		{
			throw new IOException("打印设备未配对，请先在蓝牙管理里配对");
		}

		this.mDevice = printerDevice;
		boolean result = false;
		try
		{
			bluetoothSocket = this.mDevice.createRfcommSocketToServiceRecord(this.uuid);
			bluetoothSocket.connect();
			outputStream = bluetoothSocket.getOutputStream();
			result = true;
		}
		catch (Exception e)
		{
			L.e("PrintDataService.connect", e);
		}
		return result;
	}
	
	/**
	 * Closes the stream and the socket in separate try blocks, so a failure on one still closes
	 * the other. It then nulls both, so writes report that the device is not connected.
	 */
	public void disconnect()
	{
		try
		{
			if(outputStream != null)	outputStream.close();
		}
		catch (IOException e)
		{
			L.e("PrintDataService.disconnect", e);
		}
		
		try
		{
			if (bluetoothSocket != null)
			{
				bluetoothSocket.close();
			}
		}
		catch (IOException e)
		{
			L.e("PrintDataService.disconnect", e);
		}
		outputStream = null;
		bluetoothSocket = null;
	}

	/**
	 * command must be 0 to 12, or the array lookup throws.
	 */
	public void selectCommand(int command)
	{
		byte[] buffer = byteCommands[command];
		sendDataToStream(buffer);
	}

	public	void setLineSpacing(int lineSpacing) 
	{
		byte line[];
		// A negative value sends the two-byte form. Other values are clamped to 255 to fit one
		// byte, so 300 is sent as 255.
		if (lineSpacing < 0) 
		{
			line = new byte[] { 0x1b, '2' };
		} 
		else 
		{
			lineSpacing = lineSpacing > 255 ? 255 : lineSpacing;
			line = new byte[] { 0x1b, '3', (byte) lineSpacing, };
		}
		sendDataToStream(line);
	}

	@TargetApi(14)
	public void send(String format, Object... args) throws UnsupportedEncodingException
	{
		byte[] data = String.format(format, args).getBytes("gbk");
		sendDataToStream(data);
	}
	
	public void sendQrcode(String qrCode) throws UnsupportedEncodingException
	{
		byte[] b = new byte[] {	0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x03 };
		b[b.length - 1] = 0x06;
		
		byte[] data = qrCode.getBytes("gbk");
		// The length field holds the data length plus 3, split into two bytes: 300 data bytes give
		// 303, sent as 47 and then 1.
		byte[] h = new byte[] {	0x1D, 0x28, 0x6B, 0x00, 0x00, 0x31, 0x50, 0x30 };
		// 字节低位
		h[3] = (byte) ((data.length + 3) % 256);
		// 字节高位
		h[4] = (byte) ((data.length + 3)  / 256);
		
		sendDataToStream(b);
		sendDataToStream(h);
		sendDataToStream(data);
		sendDataToStream(new byte[] {	0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 });
	}
	
	/**
	 * Writes the whole buffer and flushes at once. Errors are logged and shown as a toast but not
	 * rethrown, so callers get no signal that a write failed.
	 */
	private void sendDataToStream(byte[] buffer)
	{
        if(outputStream != null)
        {
            try {
                outputStream.write(buffer, 0, buffer.length);
                outputStream.flush();
            } catch (IOException e) {
            	L.e("PrintDataService.sendString", e);
                Toast.makeText(context, "发送失败！", Toast.LENGTH_SHORT).show();
            }
        } 
        else 
        {
            Toast.makeText(context, "设备未连接，请重新连接！", Toast.LENGTH_SHORT).show();
        }
	}

}
