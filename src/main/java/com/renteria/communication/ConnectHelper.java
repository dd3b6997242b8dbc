/*
 * Runs a two-stage connection for a phone client. mLbConnect fetches the address and an auth code
 * for mDbConnect, and mDbConnect then carries every application bag. Callers queue bags with
 * sendMessage, which starts a connect thread when nothing is connected and no connect thread
 * exists. Once mDbConnect is up, a send thread drains the queue and wraps bags in register or
 * login bags as needed, while an optional thread sends keep-alives. Replies from both connections
 * reach receiveMessageBag, which may tear the session down, updates the static account state, then
 * calls the sender's callback and the listeners. initializtion must run first, since the
 * connections are created there.
 */
package com.renteria.communication;

import android.text.TextUtils;

import com.renteria.communication.data.DBMessageHead;
import com.renteria.communication.data.DBMsg0x00000001;
import com.renteria.communication.data.DBMsg0x00000002;
import com.renteria.communication.data.DBMsg0x0000F001;
import com.renteria.communication.data.DBMsg0x00010001;
import com.renteria.communication.linkage.LBMessageHead;
import com.renteria.communication.linkage.LBMsg0x00000001;
import com.renteria.communication.message.AccountBaseInfo;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.LoginExInfo;
import com.renteria.communication.phone.MAMessageHead;
import com.renteria.communication.phone.MAMsg0x00000003;
import com.renteria.communication.phone.MAMsg0x00000004;
import com.renteria.communication.phone.MAMsg0x00000006;
import com.renteria.communication.phone.MAMsg0x00000010;
import com.renteria.communication.phone.MAMsg0x00000038;
import com.renteria.communication.phone.MAMsg0x00000040;
import com.renteria.communication.phone.MAMsg0x0000F005;
import com.renteria.communication.phone.MAMsg0x0000F007;
import com.renteria.communication.phone.MAMsg0x00010004;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MaxRunnable;
import com.renteria.unit.MetaDataHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectHelper {
	
	/**
	 * Action codes handed to OnListener.onAction; LOGIN, DISCONECT, KICKOUT and USER_CHANGED are
	 * raised in this class.
	 */
	public final static int ACTION_LOGIN = 1;
	
	public final static int ACTION_LOGOUT = 2;
	
	public final static int ACTION_DISCONECT = 3;
	
	public final static int ACTION_KICKOUT = 4;
	
	public final static int ACTION_USER_CHANGED = 5;
	

	
	public static final int OPEN_CARD_KEEP_TIME = 100;
	
	public static final int SECURITY_CODE_INTERVAL = 90;
	
	/**
	 * 1000 * 60 * 5 = 300000 ms, so the keep-alive thread sleeps five minutes between bags.
	 */
	public static final int KEEP_ALIVE_INTERVAL = 1000 * 60 * 5;
	
	private static final String TAG = ConnectHelper.class.getSimpleName();
	
	/**
	 * Guarded by synchronizing on the list itself; readers copy it to an array under the lock and
	 * call listeners outside it, so a listener may add or remove itself during a callback.
	 */
	private static List<ConnectHelper.OnListener> mListeners = new ArrayList<ConnectHelper.OnListener>();
	
	/**
	 * mLbConnect is used for one request and closed when its reply arrives; mDbConnect carries all
	 * other traffic and is also the lock that orders enqueuing against the send thread.
	 */
	private static MsgConnect mLbConnect, mDbConnect;
	
	/**
	 * Each is null when its thread is not running; a thread is replaced by aborting it and
	 * assigning a new one.
	 */
	private static MaxRunnable mConnRunnable, mSendRunnable, mAliveRunnable;
	
	/**
	 * Null means the next attempt must go through mLbConnect again; it is set from value 3 of that
	 * reply and cleared by disConect.
	 */
	private static byte[] mAuthCode;
	
	private static final Queue<MessageBag> mWaitBags = new ConcurrentLinkedQueue<MessageBag>();
	
	/**
	 * Sent with every bag, set from value 1 of a successful register reply, reset to 0 by
	 * clearLoginInfo, and compared against incoming MAMsg0x0000F005 bags.
	 */
	private static int mLoginFlag = 0;		// 登录标识
	
	private static String mPhoneNo;			// 登录帐号
	
	/**
	 * Together with mPhoneNo it lets the send thread log in automatically; logout clears it to
	 * stop that.
	 */
	private static String mPassword;		// 登录后的明文登录密码
	
	private static AccountBaseInfo mBaseInfo;				//帐号基础信息
	private static AccountDetailInfo mDetailInfo;			//帐号详细信息
	private static LoginExInfo mLoginExInfo;				//登录扩展信息
	
	/**
	 * Before the new thread starts, any old send thread is stopped and its waiting bags are failed
	 * with a retry message.
	 */
	private static  void startSendThread() {
		if (mSendRunnable != null) {
			//原来线程中所有的待发送的包一律返回错误
			clearWaitBag("请重试");
			//结束原来的线程
			mSendRunnable.abort();
			mSendRunnable = null;
		}
		mSendRunnable = new MaxRunnable() {
			// Example: MAMsg0x00000004 or 0x00000006 gives false; MAMsg0x00000003 gives false only
			// when its value 2 is empty; every other bag gives true.
			private boolean isNeedLogin(MessageBag msgBag) {
				//判断发送该包前是否需要先登录
				boolean blnValue = true;
				if(!msgBag.isAnyFrom(MAMsg0x00000004.class, MAMsg0x00000006.class)) {
					if(msgBag.isAnyFrom(MAMsg0x00000003.class)) {
						String oldPasswd = (String) msgBag.getValue(2);
						if(TextUtils.isEmpty(oldPasswd))
							blnValue = false;
					}	
				} else
					blnValue = false;
				return blnValue;
			}
			
			private boolean canAutoLogin() {
				return !TextUtils.isEmpty(mPhoneNo) && !TextUtils.isEmpty(mPassword);
			}
			
			private void sendMessageBagToDb(MessageBag msgBag){
				// The original bag rides inside a login bag as mNextMsgBag. A successful login
				// sends it with the current flag, and a failed login passes the error to its
				// callback.
				if(isNeedLogin(msgBag) && !isLogin() && canAutoLogin()) {
					msgBag = new MAMsg0x00000004(mPhoneNo, mPassword, LoginHelper.getExpandJson(), msgBag) {
						@Override
						public boolean onCallbackByMsg(MessageBag backBag) {
							if(backBag.isError()) {
								try {
									mNextMsgBag.onCallbackByMsg(backBag);
								} catch(Exception ex) {
									L.e(TAG, ex);
								}
							} else {
								if(!mDbConnect.sendMessage(mNextMsgBag, ConnectHelper.mLoginFlag)) {
									ConnectHelper.disConect();
									onAction(ACTION_DISCONECT, null);
								}
							}
							return true;
						}
					};
				}
				
				// Register-type bags are wrapped so the auth code is presented first; the inner
				// bag is sent only after the reply supplies a login flag.
				if(isNeedRegister(msgBag)) {
					msgBag = new DBMsg0x00000002(mPhoneNo, mAuthCode, LoginHelper.getExpandJson(), msgBag) {
						@Override
						public boolean onCallbackByMsg(MessageBag backBag) {
							L.i("ConnectHelper", "DBMsg0x00000002.Callback");
							if(backBag.isError()) {
								byte[] authCode = (byte[]) getValue(1);
								if(authCode != null && L.isPrint)
									L.i(TAG, "发送的授权码为【%s】！", SerializeHelper.byteArrayToHex(authCode));
								
								try {
									mNextMsgBag.onCallbackByMsg(backBag);
								} catch(Exception ex) {
									L.e(TAG, ex);
								}
							} else {
								try {
									// The flag must be stored before the send below so the inner
									// bag carries it; a bad reply value only logs and the send
									// still happens.
									ConnectHelper.mLoginFlag = (Integer) backBag.getValue(1);
									String internetIp = (String) backBag.getValue(2);
									Date serverTime = (Date) backBag.getValue(3);
									LoginHelper.setInternetIp(internetIp);
									LoginHelper.setServerTime(serverTime);
								} catch(Exception ex) {
									L.e("ConnectHelper.db02Callback", ex);
								}
								
								if(!mDbConnect.sendMessage(mNextMsgBag, ConnectHelper.mLoginFlag)) {
									ConnectHelper.disConect();
									onAction(ACTION_DISCONECT, null);
								}
							}
							return true;
						}
					};
				}
				// Any failed send tears the whole session down and tells listeners.
				if(!mDbConnect.sendMessage(msgBag, mLoginFlag)) {
					ConnectHelper.disConect();
					onAction(ACTION_DISCONECT, null);
				}
			}
			
			@Override
			public void run() {
				L.i(TAG, "发送消息包线程开始！");
				while(!isAbort()) {
					try {
						// Taking the first waiting bag happens under the lock that sendMessage
						// uses, so a bag is never sent twice. The loop polls every 10 ms.
						synchronized (mDbConnect) {
							// Taking at most one bag per pass keeps queue order; nothing is taken
							// while disconnected, so bags wait for the next connection.
							if(isConnected() && !mWaitBags.isEmpty()) {
								MessageBag currBag = mWaitBags.poll();
								sendMessageBagToDb(currBag);
							}
						}
					} catch(Exception ex) {
						L.e(TAG, ex);
					}
					try {Thread.sleep(10);} catch(Exception ex) {}
				}
				L.i(TAG, "发送消息包线程结束！");
			}
		};
		new Thread(mSendRunnable).start();
	}
	
	/**
	 * Without an auth code the thread connects to the metadata address and asks for server info.
	 * Otherwise it connects straight to mDbConnect.
	 */
	private static void startConnectThread() {
		if (mConnRunnable != null) {
			//结束原来的线程
			mConnRunnable.abort();
			mConnRunnable = null;
		}
		mConnRunnable = new MaxRunnable() {
			@Override
			public void run() {
				try {
					//未获取到授权码，需要连接LB服务器获取
					if (mAuthCode == null) {
						try {
							mLbConnect.setConnectInfo(new ConnectInfo(MetaDataHelper.getAddress(), MetaDataHelper.getPort(), MetaDataHelper.getTimeout()));
							mLbConnect.connect();
							if (mLbConnect.isConnected()) {
								//连接成功，获取DB服务器信息，并发送连接到DB的消息
								getDbConnectInfo();
								// The LB reply's callback ends this attempt.
								return;
							} else
								//清空等待队列中的消息，返回错误
								clearWaitBag(new NotConnectBag("连接服务器失败，请检查您的网络设置"));
						} catch(Exception ex) {
							L.e(TAG, ex);
							clearWaitBag(new NotConnectBag(ex));
						}
					} else {
						//已经获取到授权码，获取到DB服务器的ip、端口，直接连接DB服务器
						connectToDb();
					}
				} catch(Exception ex) {
					L.e(TAG, ex);
				}
				// Every other path clears mConnRunnable so the next sendMessage can start a new
				// attempt.
				abort();
				mConnRunnable = null;
			}
		};
		new Thread(mConnRunnable).start();
	}
	
	//开始发送心跳，每5分钟发送一个包
	private static void startAliveThread() {
		if(mAliveRunnable != null) {
			mAliveRunnable.abort();
			mAliveRunnable = null;
		}
		
		mAliveRunnable = new MaxRunnable() {
			@Override
			public void run() {
				L.i(TAG, "开始发送保活消息包！");
				while(!isAbort()) {
					try {Thread.sleep(KEEP_ALIVE_INTERVAL);} catch (Exception ex) {}
					try {
						if(ConnectHelper.isConnected()) {
							MAMsg0x00000040 msgOut = new MAMsg0x00000040() {
								@Override
								public boolean onCallbackByMsg(MessageBag backBag) {
									return true;
								}
							};
							mDbConnect.sendMessage(msgOut, mLoginFlag);
						}
					} catch(Exception ex) {
						L.e(TAG, ex);
					}
				}
				abort();
				L.i(TAG, "终止发送保活消息包！");
			}
		};
		new Thread(mAliveRunnable).start();
	}
	
	/**
	 * Only stopping the send thread fails the waiting bags; the other two are just aborted.
	 */
	private static void abortAllRunnable() {
		if (mConnRunnable != null) {
			//结束原来的连接线程
			mConnRunnable.abort();
			mConnRunnable = null;
		}
		
		if (mSendRunnable != null) {
			clearWaitBag("请重试");
			mSendRunnable.abort();
			mSendRunnable = null;
		}
		
		if(mAliveRunnable != null) {
			mAliveRunnable.abort();
			mAliveRunnable = null;
		}
	}
	
	//获取DB服务器连接信息
	private static void getDbConnectInfo() {
		//有效性异常
		if(mConnRunnable == null || mConnRunnable.isAbort()) {
			mConnRunnable = null;
			return;
		}
		
		MessageBag msgOut = new LBMsg0x00000001(mPhoneNo) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				// The first connection is needed only for this one exchange, so it is closed on
				// any reply.
				mLbConnect.disConect();
				//有效性异常
				if(mConnRunnable == null || mConnRunnable.isAbort()) {
					mConnRunnable = null;
					return true;
				}
				
				if(backBag.isError())
					//返回错误，丢弃当前的连接请求
					clearWaitBag(backBag);
				else {
					ConnectInfo connInfo = null;
					try {
						// A reply that cannot be turned into connection info leaves connInfo null,
						// and the waiting bags are failed below.
						connInfo = ConnectInfo.createFromMessageBag(backBag, MetaDataHelper.getTimeout());
					} catch(Exception ex) {
						L.e(TAG, ex);
					}
					if(connInfo != null) {
						//设置DB连接对象的连接参数
						mDbConnect.setConnectInfo(connInfo);
						
						//并将授权码保存起来
						mAuthCode = (byte[]) backBag.getValue(3);
						
						if(mAuthCode != null && L.isPrint)
							L.i(TAG, "接收到的授权码为【%s】！", SerializeHelper.byteArrayToHex(mAuthCode));
						connectToDb();
					} else {
						//返回错误，丢弃当前的连接请求
						clearWaitBag(new NotConnectBag("连接服务器失败，请检查您的网络设置"));
					}
				}
				
				if(mConnRunnable != null) {
					mConnRunnable.abort();
					mConnRunnable = null;
				}
				return true;
			}
		};
		
		//发射包，发送失败则终止现在这个线程
		if(!mLbConnect.sendMessage(msgOut, mLoginFlag) && mConnRunnable != null) {
			mConnRunnable.abort();
			mConnRunnable = null;
		}
	}
	
	//连接DB服务器
	private static void connectToDb() {
		try {
			mDbConnect.connect();
			if (mDbConnect.isConnected()) {
				//连接成功，启动发送线程
				startSendThread();
				
				//如果当前允许保持活性，那么启动发送活性包线程
				if(MetaDataHelper.getKeepAlive())
					startAliveThread();
			} else
				//清空等待队列中的消息，返回错误
				clearWaitBag(new NotConnectBag("连接服务器失败，请检查您的网络设置"));
		} catch(Exception ex) {
			L.e(TAG, ex);
			clearWaitBag(new NotConnectBag(ex));
		}
	}
	
	//判断包是否是没有登录导致失败的
	private static boolean isNotLogin(MessageBag msgBag) {
		if(msgBag != null) {
			if(msgBag.isFromHead(DBMessageHead.class)) {
				if(msgBag.getResultCode() == -2147483645) {
					return true;
				} else if(msgBag.isAnyFrom(DBMsg0x00010001.class, DBMsg0x00000001.class)) {   //如果是01或02包，要看原始包
					MessageBag prevMsgBag = (MessageBag) msgBag.getValue(-2);
					return isNotLogin(prevMsgBag);
				}			
			}
			else if(msgBag.isFromHead(MAMessageHead.class))
				return msgBag.getResultCode() == -2147483641;
		}
		return false;
	}
	
	//判断包是否是没有权限的寄主包
	private static boolean isNoPrivilege(MessageBag msgBag) {
		// The code is read once but the LB branch reads it again; both give the same value.
		if(msgBag != null) {
			int statusCode = msgBag.getResultCode();
			if(msgBag.isFromHead(LBMessageHead.class))
				return msgBag.getResultCode() == -2147483647;
			else if (msgBag.isFromHead(DBMessageHead.class)) {
				return (statusCode == -2147483647 || statusCode == -2147483640);
			}
		}
		return false;
	}
	
	//判断包是否是被踢返回的包
	private static boolean isKickout(MessageBag msgBag) {
		if(msgBag.isAnyFrom(DBMsg0x0000F001.class))
			return true;
		else if(msgBag.isAnyFrom(MAMsg0x0000F005.class)) 
			return msgBag.getLoginFlag() == mLoginFlag;	
		else
			return -2147483542 == msgBag.getResultCode();
	}
	
	//接收到一个线程回来的包，该包抛给发送包的回调和侦听对象
	private static void receiveMessageBag(List<MessageBag> listBag) {
		int count = listBag.size();
		for(int index = 0; index < count; index++) {
			MessageBag backBag = listBag.get(index);
			L.i(TAG, "已接收包【%d/%d】个，%s。", index + 1, count, backBag);
			
			boolean isAction = true;
			MessageBag sendBag = backBag.getSendBag();
			//先判断有没有没有权限和没有登录的错误
			if(isNoPrivilege(backBag) || isNotLogin(backBag)) { //如果返回的帐号没有登录，或者是无权限的寄主包的话，断开连接
				L.i(TAG, "返回没有权限、没有登录，清空授权信息并断开连接");
				// This drops waiting bags without callbacks and clears login info, so isLogin is
				// false for the checks below.
				disConect();
			}
			
			if(isKickout(backBag)) {
				L.i(TAG, "帐号已在其它手机登录");
				//清空等待发送的包，返回错误
				clearWaitBag("帐号已在其它手机登录，请重试");
				disConect();
				onAction(ACTION_KICKOUT, null);
			}
			
			if(backBag.isAnyFrom(MAMsg0x00010004.class)) {
				if(backBag.isError())
					L.i(TAG, "登录失败，%s！", backBag.getResultDescribe());
				else {
					// The password comes from value 1 of the sent login bag, so a successful login
					// reply needs its send bag.
					mPassword = (String) sendBag.getValue(1);
					mBaseInfo = (AccountBaseInfo) backBag.getValue(1);
					mDetailInfo = (AccountDetailInfo) backBag.getValue(2);
					mLoginExInfo = (LoginExInfo) backBag.getValue(4);
					LoginHelper.saveLastLogin();
					onAction(ACTION_LOGIN, null);
				}
			}
			
			if(backBag.isAnyFrom(MAMsg0x0000F007.class) && !backBag.isError()) {
				mBaseInfo = (AccountBaseInfo) backBag.getValue(1);
				mDetailInfo = (AccountDetailInfo) backBag.getValue(2);
				LoginHelper.saveLastLogin();
				onAction(ACTION_USER_CHANGED, null);
			}
			
			if(sendBag != null) {
				try {
					// A callback returning true consumes the reply; listeners run when it returns
					// false, when it throws, or when there is no send bag.
					isAction = !sendBag.onCallbackByMsg(backBag);
				} catch(Exception ex) {
					L.e(TAG, ex);
				}
			}

			Object listeners[];
			if(isAction) {
				synchronized (mListeners) {
					listeners = new Object[mListeners.size()];
					mListeners.toArray(listeners);
				}
				
				for(Object listener : listeners) {
					try {
						ConnectHelper.OnListener listener2 = (ConnectHelper.OnListener) listener;
						L.i(TAG, "调用事件回调：%s(%s)！", listener2.toString(), backBag.getClass().getSimpleName());
						listener2.onReceive(sendBag, backBag);
					} catch(Exception ex) {
						L.e(TAG, ex);
					}
				}
			}
		}
	}
	
	/**
	 * Example: clearWaitBag("%s", msg) passes msg through even if it contains a percent sign.
	 */
	public static void clearWaitBag(String message, Object...objs) {
		MessageBag errorBag = new ConnectErrorBag(String.format(message, objs));
		clearWaitBag(errorBag);
	}
	/**
	 * A null error drops the waiting bags without calling their callbacks.
	 */
	private static void clearWaitBag(MessageBag errorBag) {
		// A null error drops the waiting bags without calling their callbacks.
		if(errorBag == null) {
			mWaitBags.clear();
		} else {
			MessageBag tempBag;
			// Polling until null also drains bags added while the loop runs; a throwing callback
			// is logged and the rest still get the error.
			while((tempBag = mWaitBags.poll()) != null) {
				try {
					tempBag.onCallbackByMsg(errorBag);
				} catch(Exception ex) {
					L.e(TAG, ex);
				}
			}
		}
	}
	/**
	 * mPhoneNo and mPassword are kept, so auto login can still follow.
	 */
	private static void clearLoginInfo() {
		mBaseInfo = null;
		mDetailInfo = null;
		mLoginExInfo = null;
		mLoginFlag = 0;
	}
	
	/**
	 * A throwing listener is logged and the others are still called.
	 */
	private static void onAction(int action, String message) {
		ConnectHelper.OnListener listeners[] = null;
		
		synchronized (mListeners) {
			listeners = new ConnectHelper.OnListener[mListeners.size()];
			mListeners.toArray(listeners);
		}
		
		for(ConnectHelper.OnListener listener : listeners) {
			try {
				listener.onAction(action, message);
			} catch(Exception e) {
				L.e(TAG, e);
			}
		}
	}
	
	public static boolean isConnected() {
		return mDbConnect.isConnected();
	}
	
	public static AccountBaseInfo getBaseAccount() {
		return mBaseInfo;
	}
	/**
	 * Never returns null; an empty record gets the phone number, which is null while not logged
	 * in.
	 */
	public static AccountDetailInfo getDetailAccount() {
		if(mDetailInfo == null)
			mDetailInfo = new AccountDetailInfo();
		if(mDetailInfo.isEmpty())
			mDetailInfo.setPhoneNo(getPhoneNo(), true);
		return mDetailInfo;
	}
	public static LoginExInfo getLoginExInfo() {
		if(mLoginExInfo == null)
			mLoginExInfo = new LoginExInfo();
		return mLoginExInfo;
	}
	
	/**
	 * Read from the base info rather than mPhoneNo, so it is null until a login reply arrives.
	 */
	public static String getPhoneNo() {
		return mBaseInfo == null ? null : mBaseInfo.getPhoneNumber();
	}
	
	/**
	 * Example: with no detail info the phone number is returned; with an empty user name,
	 * isEmptyPhoneNo true gives the phone number and false gives "".
	 */
	public static String getUserName(boolean isEmptyPhoneNo) {
		if(mDetailInfo == null)
			return getPhoneNo();
		String userName = mDetailInfo.getUserName();
		if(AccountDetailInfo.isEmptyUserName(userName)) {
			if(isEmptyPhoneNo)
				userName = getPhoneNo();
			else
				userName = "";
		}
		return userName;
	}
	
	/**
	 * isDefault is returned while not logged in.
	 */
	public static boolean isLandlord(boolean isDefault) {
		return mBaseInfo != null ? mBaseInfo.isLandlord() : isDefault;
	}
	
	public static boolean isLogin() {
		return mBaseInfo != null;
	}
	
	//初始化
	public static void initializtion() {
		//注册报文头解析类
		try {
			MessageHelper.regHeadParser(LBMessageHead.class, DBMessageHead.class, MAMessageHead.class);
		} catch(NoSuchFieldException ex) {
			L.e(TAG, ex);
		}
		
		mLbConnect = new MsgConnect();
		mLbConnect.setOnReceiveListener(new MsgConnect.OnReceiveListener() {
			@Override
			public void receiveData(List<MessageBag> listBag) {
				//接收到一个线程回来的包，交给统一的处理方法
				receiveMessageBag(listBag);
			}
		});
		
		mDbConnect = new MsgConnect();
		mDbConnect.setOnDisconListener(new TcpConnect.OnDisconListener(){
			@Override
			public void disconnect(String message) {
				ConnectHelper.clearWaitBag("%s", message);
				ConnectHelper.disConect();
				onAction(ACTION_DISCONECT, message);
			}
		});
		mDbConnect.setOnReceiveListener(new MsgConnect.OnReceiveListener() {
			@Override
			public void receiveData(List<MessageBag> listBag) {
				//接收到一个线程回来的包，交给统一的处理方法
				receiveMessageBag(listBag);
			}
		});
	}
	
	/**
	 * Null and duplicate listeners are ignored.
	 */
	public static void addListener(ConnectHelper.OnListener listener) {
		synchronized (mListeners) {
			if(listener != null && !mListeners.contains(listener))
				mListeners.add(listener);
		}
	}
	
	public static void removeListener(ConnectHelper.OnListener listener) {
		synchronized (mListeners) {
			if(listener != null && mListeners.contains(listener))
				mListeners.remove(listener);
		}
	}
	
	//发送一个消息包
	public static void sendMessage(MessageBag msgBag) {
		synchronized (mDbConnect) {
			//需要注册的包，先检查登录帐号
			if(isNeedRegister(msgBag)) {
				//如果备份的帐号不是现在使用的帐号，当前正在连接的断开
				String phoneNo = (String) msgBag.getValue(-1);
				if (!phoneNo.equals(mPhoneNo)) {
					mPhoneNo = phoneNo;
					disConect();
				}
				
				//登录线程，清空之前登录的帐号
				if(msgBag.isAnyFrom(MAMsg0x00000004.class))
					clearLoginInfo();
			}
			
			// Bags wait in order until the send thread takes them under the same mDbConnect lock.
			mWaitBags.add(msgBag);
		}
		
		//如果没有连接任何服务器，并且当前未有连接线程，启动连接线程
		if(!isConnected() && mConnRunnable == null) {
			L.i(TAG, "开始启动连接线程。");
			//如果连接或发射线程都在，有效性异常，终结它们
			abortAllRunnable();
			startConnectThread();
			L.i(TAG, "成功启动连接线程。");
		}
	}
	
	//断开连接
	public static void disConect() {
		mAuthCode = null;
		abortAllRunnable();
		mLbConnect.disConect();
		mDbConnect.disConect();
		clearLoginInfo();
		mWaitBags.clear();
	}
	
	//登出
	public static void logout() {
		//登出就不自动登录了
		mPassword = null;
		// This must come before disConect, which drops the waiting bags without calling the bag's
		// callback.
		clearWaitBag("用户已登出");
		disConect();
		onAction(ACTION_DISCONECT, "用户已登出");
	}
	
	/**
	 * These five bag types must be wrapped in a DBMsg0x00000002 that carries the auth code before
	 * they are sent.
	 */
	private static boolean isNeedRegister(MessageBag msgBag) {
		return msgBag.isAnyFrom(MAMsg0x00000003.class, MAMsg0x00000004.class,
								MAMsg0x00000006.class, MAMsg0x00000010.class,MAMsg0x00000038.class);
	}
	
	
	/**
	 * onReceive may get a null msgOut for a reply that has no send bag.
	 */
	public interface OnListener {
		/**
		 * 已发送包接收到返回包后事件回调
		 * @param msgOut 已发送的包
		 * @param msgBack 已接收的包
		 */
		void onReceive(MessageBag msgOut, MessageBag msgBack);
		
		/**
		 * action is one of the ACTION_ codes; error is a message only for connection-listener
		 * disconnects and logout, else null.
		 */
		void onAction(int action, String error);
	}
}
