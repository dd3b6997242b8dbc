/*
 * Android bound service whose binder, MessageCommand, runs a blocking login over two message
 * connections. When the data connection is down, login first asks the mLbConnect link for the data
 * server's address, port and auth code, then connects mDbConnect there. It then sends
 * DBMsg0x00000002 and MAMsg0x00000004 in turn. Each request's callback records its outcome and
 * wakes the waiting caller through notifyAll on a shared lock. Receive listeners route each reply
 * back by invoking the callback of the bag it names as its send bag.
 */
package com.renteria.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.renteria.communication.ConnectErrorBag;
import com.renteria.communication.ConnectInfo;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MsgConnect;
import com.renteria.communication.TcpConnect;
import com.renteria.communication.data.DBMsg0x00000002;
import com.renteria.communication.linkage.LBMsg0x00000001;
import com.renteria.communication.message.AccountBaseInfo;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.phone.MAMsg0x00000003;
import com.renteria.communication.phone.MAMsg0x00000004;
import com.renteria.communication.phone.MAMsg0x00000006;
import com.renteria.communication.phone.MAMsg0x00000010;
import com.renteria.communication.phone.MAMsg0x00000038;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class MessageService extends Service
{
	private MessageCommand	mBinder	= new MessageCommand();

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return this.mBinder;
	}

	public static class MessageCommand extends Binder implements IMessageCommand
	{
		
		private Object			mGetConnInfoLock	= new Object();
		private Object			mLoginLock			= new Object();
		
		private boolean			mIsConnecting		= false;
		/**
		 * Sent with every request and replaced by value 1 of the DBMsg0x00000002 reply, so the
		 * MAMsg0x00000004 step sends the updated flag.
		 */
		private int				mLoginFlag			= 0x00;
		private byte[]			mAuthCode;
		private String			mPhoneNo;
		private String			mPassword;
		private AccountBaseInfo	mBaseInfo;
		private AccountDetailInfo mDetailInfo;

		private MessageBag					mWaitBag;
		private MsgConnect					mLbConnect;
		private MsgConnect					mDbConnect;

		private MessageCommand()
		{
			mLbConnect = new MsgConnect();
			mLbConnect.setOnReceiveListener(new MsgConnect.OnReceiveListener()
			{
				@Override
				public void receiveData(List<MessageBag> recBags)
				{
					for (int i = 0; i < recBags.size(); i++)
					{
						MessageBag receiveBag = recBags.get(i);
						MessageBag sendBag = receiveBag.getSendBag();
						sendBag.onCallbackByMsg(receiveBag);
					}
				}
			});

			mDbConnect = new MsgConnect();
			// When the data link drops, the pending bag is answered with a ConnectErrorBag
			// carrying the error text, and the session state is then reset.
			mDbConnect.setOnDisconListener(new TcpConnect.OnDisconListener()
			{
				@Override
				public void disconnect(String disError)
				{
					// The text is passed as an argument to "%s", so a percent sign inside it is
					// not read as a format code.
					MessageCommand.this.clearWaitBag("%s", disError);
					MessageCommand.this.disConnect();
				}
			});
			mDbConnect.setOnReceiveListener(new MsgConnect.OnReceiveListener()
			{
				@Override
				public void receiveData(List<MessageBag> recBags)
				{
					for (int i = 0; i < recBags.size(); i++)
					{
						MessageBag receiveBag = recBags.get(i);
						MessageBag sendBag = receiveBag.getSendBag();
						sendBag.onCallbackByMsg(receiveBag);
					}
				}
			});
		}

		/**
		 * Returns null on success, or a MessageErrorBag when the server reports an error. Throws
		 * IOException when connecting fails or a reply misses its deadline. mLoginLock serialises
		 * logins, and wait releases it so the reply callbacks can take it to notify.
		 */
		@Override
		public MessageBag login(final String phoneNo, final String password) throws IOException, InterruptedException
		{
			synchronized (mLoginLock)
			{
				if (!mDbConnect.isConnected())
				{
					connect(phoneNo);
				}
				
				final MessageErrorBag errorBag = new MessageErrorBag();
				// One-element arrays let the anonymous callbacks write results that this method
				// reads after waking.
				final boolean[] answered = new boolean[1];
				final boolean[] failed = new boolean[1];
				mDbConnect.sendMessage(new DBMsg0x00000002(phoneNo, mAuthCode, LoginHelper.getExpandJson(), null)
				{
					@Override
					public boolean onCallbackByMsg(MessageBag backBag)
					{
						answered[0] = true;
						if(backBag.isError())
						{
							failed[0] = true;
							errorBag.setResultCode(backBag.getResultCode());
							errorBag.setResultDescribe(backBag.getResultDescribe());
						}
						else
						{
							try
							{
								// A reply whose values have other types goes to the catch, failing
								// the login with the exception's message and result code 0.
								mLoginFlag = (Integer)backBag.getValue(1);
								String iip = (String)backBag.getValue(2);
								Date time = (Date)backBag.getValue(3);
								
								LoginHelper.setInternetIp(iip);
								LoginHelper.setServerTime(time);
							}
							catch (Exception e)
							{
								L.e("ConnectHelper.db02Callback", e);
								failed[0] = true;
								errorBag.setResultDescribe(L.getMessage(e));
							}
						}
						
						synchronized (mLoginLock)
						{
							mLoginLock.notifyAll();
						}
						return true;
					}
				}, mLoginFlag);
				// Waits up to the configured timeout plus 2000 ms; if the callback never runs,
				// answered stays false.
				mLoginLock.wait(MetaDataHelper.getTimeout() + 2000);
				
				
				if (!answered[0]) throw new IOException("连接服务器失败，请检查您的网络设置");
				if (failed[0]) return errorBag;
				// Reset so the second check covers only the MAMsg0x00000004 reply; failed needs no
				// reset, since the method has already returned if it was set.
				answered[0] = false;
				mDbConnect.sendMessage(new MAMsg0x00000004(phoneNo, password, LoginHelper.getExpandJson(), null)
				{
					@Override
					public boolean onCallbackByMsg(MessageBag backBag)
					{
						answered[0] = true;
						if(backBag.isError())
						{
							failed[0] = true;
							errorBag.setResultCode(backBag.getResultCode());
							errorBag.setResultDescribe(backBag.getResultDescribe());
						}
						else
						{
							// Takes the password from value 1 of the sent request, so it is stored
							// only after the server accepts it.
							mPassword = (String)backBag.getSendBag().getValue(1);
							mBaseInfo = (AccountBaseInfo)backBag.getValue(1);
							mDetailInfo = (AccountDetailInfo)backBag.getValue(2);
						}
						
						synchronized (mLoginLock)
						{
							mLoginLock.notifyAll();
						}
						return true;
					}
				}, mLoginFlag);
				mLoginLock.wait(MetaDataHelper.getTimeout() + 2000);
				if (!answered[0]) throw new IOException("连接服务器失败，请检查您的网络设置");
				return failed[0] ? errorBag : null;
			}
		}

		/**
		 * Throws IOException unless the lookup yields a port and mDbConnect reports connected
		 * afterwards.
		 */
		private void connect(String phoneNo) throws IOException, InterruptedException
		{
			ConnectInfo connectInfo = getConnectInfo(phoneNo);
			if (connectInfo.getPort() == 0)
			{
				throw new IOException("连接服务器失败，请检查您的网络设置");
			}

			mDbConnect.setConnectInfo(connectInfo);
			mDbConnect.connect();

			if (!mDbConnect.isConnected())
			{
				throw new IOException("连接服务器失败，请检查您的网络设置");
			}
		}

		private void disConnect()
		{
			mAuthCode = null;
			mLbConnect.disConect();
			mDbConnect.disConect();
			mWaitBag = null;
		}

		/**
		 * Sends the phone number over mLbConnect and blocks on mGetConnInfoLock until the reply
		 * callback fills the result or the timeout plus 2000 ms passes. On failure the callback
		 * sets port 0 and puts the error text in the address field, which becomes the IOException
		 * message. If mLbConnect cannot connect, nothing is sent but the full wait still runs.
		 */
		private ConnectInfo getConnectInfo(final String phoneNo) throws IOException, InterruptedException
		{
			synchronized (mGetConnInfoLock)
			{
				final ConnectInfo connectInfo = new ConnectInfo();
				connectInfo.setTimeout(MetaDataHelper.getTimeout());

				ConnectInfo lbConnInfo = new ConnectInfo();
				lbConnInfo.setAddress(MetaDataHelper.getAddress());
				lbConnInfo.setPort(MetaDataHelper.getPort());
				lbConnInfo.setTimeout(MetaDataHelper.getTimeout());

				mLbConnect.setConnectInfo(lbConnInfo);
				mLbConnect.connect();

				if (mLbConnect.isConnected())
				{
					mLbConnect.sendMessage(new LBMsg0x00000001(phoneNo)
					{

						@Override
						public boolean onCallbackByMsg(MessageBag backBag)
						{
							mLbConnect.disConect();

							if (!backBag.isError())
							{
								try
								{
									String address = (String) backBag.getValue(1);
									int port = (Integer) backBag.getValue(2);
									mAuthCode = (byte[]) backBag.getValue(3);

									connectInfo.setAddress(address);
									connectInfo.setPort(port);
								}
								catch (Exception e)
								{
									L.e("connect", e);
									connectInfo.setAddress(L.getMessage(e));
									connectInfo.setPort(0);
								}
							}
							else
							{
								connectInfo.setAddress(backBag.getResultDescribe());
								connectInfo.setPort(0);
							}

							synchronized (mGetConnInfoLock)
							{
								mGetConnInfoLock.notifyAll();
							}
							return true;
						}
					}, mLoginFlag);
				}

				mGetConnInfoLock.wait(MetaDataHelper.getTimeout() + 2000);
				// Closed again here because the callback, which also closes it, may not have run
				// before the wait ended.
				mLbConnect.disConect();

				if (connectInfo.getPort() == 0) throw new IOException(connectInfo.getAddress());

				return connectInfo;
			}
		}

		private static boolean isNeedRegister(MessageBag msgBag)
		{
			return msgBag.isAnyFrom(MAMsg0x00000003.class, MAMsg0x00000004.class, MAMsg0x00000006.class,
					MAMsg0x00000010.class, MAMsg0x00000038.class);
		}

		private boolean canAutoLogin()
		{
			return !TextUtils.isEmpty(mPhoneNo) && !TextUtils.isEmpty(mPassword);
		}

		/**
		 * False for MAMsg0x00000004 and MAMsg0x00000006, and for MAMsg0x00000003 when its value 2
		 * is empty. True for every other bag, for example an MAMsg0x00000003 carrying an old
		 * password.
		 */
		private boolean isNeedLogin(MessageBag msgBag)
		{
			boolean needLogin = false;
			if (!msgBag.isAnyFrom(MAMsg0x00000004.class, MAMsg0x00000006.class))
			{
				if (msgBag.isAnyFrom(MAMsg0x00000003.class))
				{
					String oldPswd = (String) msgBag.getValue(2);
					if (TextUtils.isEmpty(oldPswd)) return needLogin;
				}

				needLogin = true;
			}

			return needLogin;
		}

		private void clearWaitBag(String error, Object... values)
		{
			MessageBag errorBag = new ConnectErrorBag(String.format(error, values));
			clearWaitBag(errorBag);
		}

		/**
		 * A null argument only drops the pending bag. Otherwise the field is cleared before the
		 * callback runs, so the bag is answered at most once even if its callback sends again; an
		 * exception from the callback is logged and swallowed.
		 */
		private void clearWaitBag(MessageBag backBag)
		{
			if (backBag == null)
			{
				mWaitBag = null;
			}
			else if (mWaitBag != null)
			{
				MessageBag waitBag = mWaitBag;
				mWaitBag = null;

				try
				{
					waitBag.onCallbackByMsg(backBag);
				}
				catch (Exception e)
				{
					L.e("clearWaitBag", e);
				}
			}
		}
	}
}
