/*
 * Hosts the signed-in main screen: it shows the login dialog, loads the building list when needed,
 * then builds a row of tab buttons whose pages take turns in one frame. Connection events, network
 * changes and new intents go through a handler that keeps at most one pending message of each
 * kind, so the relogin prompt, intent actions and view rebuilds run on the UI thread.
 * isForeground, set in onResume and cleared in onPause, decides whether events act now or wait.
 * Accepting the upgrade prompt downloads an APK on a background thread and then opens the system
 * installer.
 */
package com.renteria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.expand.util.IntentData;
import com.expand.util.SDCardUtils;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.AreaInfo.SortComparator;
import com.renteria.db.ConfigHelper;
import com.renteria.notify.push.ChatDialog;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.OSHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.unit.UpdateHelper;
import com.renteria.unit.UpdateHelper.ButtonInfo;
import com.renteria.unit.UpdateHelper.DialogInfo;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.base.QuestionDialog.ButtonStyle;
import com.renteria.view.card.OpenCardApplies;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.common_v2.BuildHouseHelper;
import com.renteria.view.common_v2.BuildHouseHelper.IGetBuildInfos;
import com.renteria.view.navigation.Contacts;
import com.renteria.view.navigation.DoorManageLandlord;
import com.renteria.view.navigation.DoorManageRenter;
import com.renteria.view.navigation.Expenses;
import com.renteria.view.navigation.MyCenter;
import com.renteria.view.navigation_v2.Home_Landlord;
import com.renteria.view.navigation_v2.TemporaryRenter;
import com.renteria.view.navigation_v3.Home_Renter;
import com.renteria.view.notify.MsgButton;
import com.renteria.view.notify.MsgDialog;
import com.renteria.view.notify.NotifyHelper;
import com.renteria.view.user.LoginDialog;
import com.renteria.view.user.NewbieGuideDialog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends BaseActivity {
	private final static String TAG = MainActivity.class.getSimpleName();
	/**
	 * Message codes for MyHandler; its sendMessageAtTime drops any pending message with the same
	 * code first.
	 */
	private final static int WHAT_ASK_RELOGIN = 2;
	private final static int WHAT_EXECUTE_NEW_INTENT_ACTION = 8;
	private final static int WHAT_INIT_VIEW = 9;
	private final static int WHAT_INSTALL_MAX_RENTER = 10;
	private ViewGroup mTabFrame;
	private ViewGroup mTabHead;
	private View mImgMark;
	private QuestionDialog mAskRelogin; //重新登录提示框
	private QuestionDialog mPopupDialog; //弹出提醒框
	private LoginDialog mLoginDialog;
	private NewbieGuideDialog guideDialog;
	/**
	 * Shared by reference with the door-management pages and OpenCardApplies, so it is refilled in
	 * place rather than replaced.
	 */
	private List<AreaInfo> mBuildInfos = new ArrayList<AreaInfo>();
	private NavigationPageView mFirstView = null;
	private NavigationPageView mMyCenter;
	private Intent mNewIntent;
	private Handler mHandler = new MyHandler(this);
	/**
	 * Static, so it is shared by every instance; connection events and new intents check it before
	 * acting.
	 */
	public static boolean isForeground;
	public String NEW_APK_PATH;

	public MainActivity() {
		try {
			// Built in the constructor, so the download thread and installMaxRenter use the same
			// path; if building it throws, the field stays null.
			NEW_APK_PATH = SDCardUtils.formatFilePath(this, "download", "NewApp.apk"); 
		} catch (Exception e) {
			L.e("MainActivity", e);
		}
	}

	private ConnectHelper.OnListener mConnectListener = new ConnectHelper.OnListener() {
			@Override
			public void onAction(int action, String failedInfo) {
				switch (action) {
				// Action code 1 empties the building cache held by BuildHouseHelper.
				case 1:
					try {
						BuildHouseHelper.clearAllBuild();
					} catch (Exception e) {
						L.e("MainActivity.onAction", e);
					}
					break;
				case 4:
					// The relogin prompt is only queued while this screen is visible and no prompt
					// is open; handler coalescing also collapses repeated events.
					if (isForeground && mAskRelogin == null) {
						sendMessage(WHAT_ASK_RELOGIN, null);
					}
					break;
				}
			}
	
			@Override
			public void onReceive(MessageBag sendBag, MessageBag receiveBag) {
	
			}
		};
	private OnConnectStateListener mNetStateLis = new OnConnectStateListener() {
		@Override
		public void onStateChanged(boolean isConnect) {
			// After the network returns, the login dialog is shown again unless the relogin prompt
			// is open.
			if (isConnect && mAskRelogin == null) { // 网络连接成功，验证用户是否登录过
				mLoginDialog.show();
			}
		}
	};

	@Override
	public void showMark() {
		mImgMark.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideMark() {
		mImgMark.setVisibility(View.GONE);
	}

	public void showAskRelogin() {
		mAskRelogin = new QuestionDialog(getThis(), "重新登录", "您的安居通账号正在其他手机上登录。如果这不是您的操作，您的登录密码已泄漏，请尽快登录安居通修改密码。", new ButtonStyle("重新登录")) {
			@Override
			protected void onDismissed(int resultCode, IntentData resultData) {
				super.onDismissed(resultCode, resultData);
				// On dismissal it keeps the stored phone number, passes null for the second value,
				// saves the login and reopens the login dialog. Clearing mAskRelogin lets a later
				// action 4 raise the prompt again.
				LoginHelper.update(LoginHelper.getPhoneNo(), null);
				LoginHelper.saveLastLogin();
				mLoginDialog.show(false); // 重新登录
				mAskRelogin = null;
			}
		};
		mAskRelogin.show();
	}

	public void executeNewIntentAction() {
		// The intent's action is compared with class names to pick the dialog. mNewIntent is
		// cleared afterwards so the action runs once, even though both onResume and onNewIntent
		// can schedule it.
		if (mNewIntent != null) {
			String action = mNewIntent.getAction();
			if (ChatDialog.class.getName().equals(action)) {
				String fromAccount = mNewIntent.getStringExtra("fromAccount");
				String fromName = mNewIntent.getStringExtra("fromName");
				ChatDialog dialog = new ChatDialog(this, fromAccount, fromName, -1);
				dialog.show();
			} else if (OpenCardApplies.class.getName().equals(action)) {
				new OpenCardApplies(this, mBuildInfos).show();
			}
			mNewIntent = null;
		}
	}

	public void initView() {
		// The old first page is dismissed before the tabs are rebuilt, so a repeat call after a
		// new login does not leave it active.
		if (mFirstView != null) mFirstView.dismiss();
		createAllNavigationPage();
		mFirstView.show();
		// Extra prompts are skipped while the newbie guide is open, so dialogs are not stacked on
		// top of it.
		if (guideDialog == null) {
			DialogInfo switchTip = UpdateHelper.getSwitchTip();
			if (LoginHelper.isSwitchToRenter() && switchTip != null) {
				showSwitchDialog(switchTip); // 显示切换新版对话框
			} else {
				NotifyHelper.getPopupMessage(new NotifyHelper.IReadPopup() {
					@Override
					public void onCallback(final MsgDialog msgDialog, boolean isEnd) {
						// A message is shown only if its id differs from the id saved when a popup
						// was last confirmed. runOnUiThread runs the dialog code on the UI thread,
						// whatever thread calls back.
						if (msgDialog == null) return;
						long msgId = ConfigHelper.getPopupMessageId();
						if (msgId != msgDialog.getId()) { // 此消息未读
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showPopupDialog(msgDialog);
								}
							});
						}
					}
				});
			}
		}
	}

	public void installMaxRenter() {
		File file = new File(NEW_APK_PATH);
		// If the file exists, the package installer is opened on it and this activity finishes.
		// Otherwise the user gets an error toast.
		if (file.exists()) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(NEW_APK_PATH)), "application/vnd.android.package-archive");
			startActivity(intent);
			finish();
		} else {
			showToastDialog("下载新版APP失败，请联系客服！");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Open dialogs get the key first; Back then goes to the home launcher instead of
		// finishing, so the session stays alive.
		if (super.onDialogKeyDown(keyCode, event)) return true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mTabFrame = (ViewGroup) findViewById(R.id.mainTabFrame); // 显示页面的Frame
		mTabHead = (ViewGroup) findViewById(R.id.mainTabHead); // 页面Head
		mImgMark = findViewById(R.id.imgMark);
		// 阻止蒙板点击事件
		mImgMark.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mLoginDialog = new LoginDialog(this) {
			@Override
			protected boolean onDismissing(int resultCode, IntentData resultData) {
				// A successful login loads the first page; any other result ends the app.
				// Returning false leaves the dismissal itself to the base dialog.
				if (Activity.RESULT_OK == resultCode) { 
					// 登录成功，跳转到门禁管理页面
					MainActivity.this.showDoorManagePage();
				} else { // 放弃登录，自动退出程序
					MainActivity.this.finish();
				}
				return false;
			}
		};
		addNetListener(mNetStateLis); // 启动网络监听
		try {
			// A shortcut is only added on first boot when none exists; the boot time is saved each
			// launch.
			if (ShareDataHelper.isFirstBoot(this) && !OSHelper.hasShortCut(this)) OSHelper.addShortcut(this);
			ShareDataHelper.saveLastBootTime(this);
		} catch (Exception e) {
			L.e("MainActivity.shortcut", e);
		}
		if (ConfigHelper.isFirstUse("NewbieGuide", false)) {
			// mAdvertisement comes from BaseActivity; it is hidden while the guide shows, and the
			// guide reference is cleared on dismiss for the check in initView.
			mAdvertisement.setVisibility(View.GONE);
			guideDialog = new NewbieGuideDialog(this) {
				@Override
				protected void onDismissed(int resultCode, IntentData resultData) {
					super.onDismissed(resultCode, resultData);
					guideDialog = null;
				}
			};
			guideDialog.show();
		}
	}

	@Override
	protected void onResume() {
		// The flag is set before the listener is registered, so an action 4 arriving during
		// registration passes the foreground check.
		isForeground = true;
		super.onResume();
		ConnectHelper.addListener(mConnectListener);
		// The login dialog is reopened on every resume where it was closed and no relogin prompt
		// is open. An intent received while paused is replayed here.
		if (mAskRelogin == null && mLoginDialog.isDismiss()) mLoginDialog.show();
		if (mNewIntent != null) mHandler.sendEmptyMessage(WHAT_EXECUTE_NEW_INTENT_ACTION);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		mNewIntent = intent;
		// While paused, the intent is only stored and onResume replays it.
		if (isForeground) mHandler.sendEmptyMessage(WHAT_EXECUTE_NEW_INTENT_ACTION);
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
		 // The listener is removed and the connection logged out on every pause; the next onResume
		 // registers the listener again.
		 ConnectHelper.removeListener(mConnectListener);
	    ConnectHelper.logout();
	}
	
	private void sendMessage(int what, String format, Object... args) {
		// A null format sends an empty message. Otherwise the formatted string rides as msg.obj;
		// MyHandler does not read it.
		if (format == null) {
			mHandler.sendEmptyMessage(what);
		} else {
			mHandler.obtainMessage(what, String.format(format, args)).sendToTarget();
		}
	}

	private void showDoorManagePage() {
		int uiVer = LoginHelper.getUserVer();
		// A nonzero user version builds the tabs at once. Version 0 first loads buildings:
		// landlords and assistants get their managed buildings, others the buildings for their
		// phone number.
		if (uiVer != 0) {
			sendMessage(WHAT_INIT_VIEW, null);
		} else {
			showProgressDialog("正在加载楼栋列表...");
			IGetBuildInfos onBuilds = new IGetBuildInfos() {
				@Override
				public void onCallback(List<AreaInfo> buildInfos, String error) {
					// On error a toast is shown but the list is still refilled and the view still
					// built, using whatever buildInfos holds.
					if (!TextUtils.isEmpty(error)) {
						showToastDialog("获取楼栋列表失败，%s！", error);
					}
					mBuildInfos.clear();
					for (AreaInfo areaInfo: buildInfos) {
						mBuildInfos.add(areaInfo);
					}
					// The list is sorted with AreaInfo.SortComparator before the pages that share
					// it are built.
					Collections.sort(mBuildInfos, new SortComparator());
					closeProgressDialog();
					sendMessage(WHAT_INIT_VIEW, null);
				}
			};
			// 房东、助理取其管理的楼栋，住户取其有权限的楼栋
			if (LoginHelper.isLandlord() || LoginHelper.isAssistManage())
				BuildHouseHelper.getManageBuilds(false, onBuilds);
			else
				BuildHouseHelper.getAllBuilds(LoginHelper.getPhoneNo(), onBuilds);
		}
	}

	private void showSwitchDialog(DialogInfo switchTip) {
		final ButtonInfo okButton = switchTip.getOkButton();
		ButtonInfo cancelButton = switchTip.getCancelButton();
		// With no OK button the switch tip is not shown. With no cancel button the dialog gets a
		// single button.
		if (okButton != null) {
			ButtonStyle buttonStyle;
			if (cancelButton == null) {
				buttonStyle = new ButtonStyle(okButton.getText());
			} else {
				buttonStyle = new ButtonStyle(okButton.getText(), cancelButton.getText());
			}
			new QuestionDialog(getThis(), "切换新版", switchTip.getDescribe(), buttonStyle) {
				@Override
				protected void onDismissed(int resultCode, IntentData resultData) {
					super.onDismissed(resultCode, resultData);
					if (resultCode == Activity.RESULT_OK) {
						try {
							if (!TextUtils.isEmpty(okButton.getUrl())) {
								// A download that is still running is flagged as cancelled so its
								// result is dropped; only the newest request may trigger the
								// installer.
								if (_switchRunnable != null) {
									_switchRunnable.cancel();
									_switchRunnable = null;
								}
								// The progress dialog gets 30000 as its first argument, then the
								// download starts on a new thread.
								MainActivity.this.showProgressDialog(30000, "正在下载...");
								_switchRunnable = new LoadSwitchTipRunnable((MainActivity)mActivity, okButton.getUrl());
								new Thread(_switchRunnable).start();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.show();
		}
	}

	private LoadSwitchTipRunnable _switchRunnable;
	/**
	 * Downloads the new APK on a worker thread. Because it locks on the class, downloads run one
	 * at a time. Cancelling does not stop a download in progress; it only keeps the install
	 * message or error toast from being posted.
	 */
	private static class LoadSwitchTipRunnable implements Runnable {
		private MainActivity _activity;
		private MyHandler _handler;
		private volatile boolean _isCanceled;
		private String _url;
		public LoadSwitchTipRunnable (MainActivity activity, String url) {
			_activity = activity;
			// The handler is bound to the thread that builds this runnable, which is the UI thread
			// in showSwitchDialog, so install and error handling run there.
			_handler = new MyHandler(_activity);
			_url = url;
		}
		public void cancel() {
			_isCanceled = true;
		}
		@Override
		public void run() {
			try {
				synchronized (LoadSwitchTipRunnable.class) {
					HttpHelper.download(new URL(_url), _activity.NEW_APK_PATH);
					if (!_isCanceled) {
						_handler.sendMessage(Message.obtain(_handler, WHAT_INSTALL_MAX_RENTER));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (!_isCanceled) {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_activity.closeProgressDialog();
							_activity.showToastDialog("下载新版APP失败，请联系客服！");
						}
					});
				}
			}
		}
		/**
		 * This nested handler shadows the activity's MyHandler and only handles the install
		 * message.
		 */
		private static class MyHandler extends Handler {
			private MainActivity _activity;
			public MyHandler(MainActivity activity) {
				_activity = activity;
			}
			@Override
			public void handleMessage(Message msg) {
				if (msg != null) {
					switch (msg.what) {
					case WHAT_INSTALL_MAX_RENTER:
						_activity.installMaxRenter();
						break;
					}
				}
			};
		}
	}

	private void showPopupDialog(MsgDialog popupMessage) {
		ButtonStyle buttonStyle;
		// Any popup still open is dismissed first, so at most one is tracked.
		if (mPopupDialog != null) {
			mPopupDialog.dismiss();
			mPopupDialog = null;
		}
		List<MsgButton> buttons = popupMessage.getButtons();
		if (buttons != null && buttons.size() > 0) {
			MsgButton button1 = buttons.get(0);
			String button1Text = button1.getText();
			int button1Type = button1.getType();
			if (buttons.size() == 1) {
				// Button types are shifted by 100 to form result codes; for example, types 1 and 2
				// give codes 101 and 102. The last argument is true unless the first button's type
				// is 1.
				buttonStyle = new ButtonStyle(button1Text, button1Type + 100);
			} else {
				MsgButton button2 = buttons.get(1);
				buttonStyle = new ButtonStyle(button1Text, button1Type + 100, button2.getText(), button2.getType() + 100, button1Type == 1 ? false : true);
			}
		} else {
			// With no buttons, one default button is used with code 2, which is not in the 100
			// range.
			buttonStyle = new ButtonStyle("确定", 2);
		}
		final long msgId = popupMessage.getId();
		mPopupDialog = new QuestionDialog(getThis(), "弹出提示", popupMessage.getDescribe(), buttonStyle) {
			@Override
			protected void onDismissed(int resultCode, IntentData resultData) {
				super.onDismissed(resultCode, resultData);
				// Only result code 101, a button of type 1 under the +100 scheme, saves the
				// message id, so initView will not show that message again.
				if ((resultCode - 100) == 1) {
					try {
						ConfigHelper.savePopupMessageId(msgId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mPopupDialog = null;
			}
		};
		mPopupDialog.show();
	}

	private void showPage(DismissView view) {
		try {
			// Each child that is a DismissView is dismissed before removal, each in its own try,
			// so one failure does not skip the rest.
			for (int i = 0; i < mTabFrame.getChildCount(); i++) {
				View oldChild = mTabFrame.getChildAt(i);
				try {
					if (oldChild instanceof DismissView) ((DismissView)oldChild).dismiss();
				} catch (Exception e) {
					L.e(TAG, e);
				}
			}
			mTabFrame.removeAllViews();
			if (view != null) mTabFrame.addView(view);
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}

	private void createAllNavigationPage() {
		// The frame and tab row are both emptied before the tabs for the current role are added.
		// Assistants get four tabs, landlords four and residents three, each with equal weight.
		showPage(null);
		mTabHead.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		int uiVer = LoginHelper.getUserVer();
		// MyCenter is built only once and reused across rebuilds, so it keeps the UI version from
		// its first creation.
		if (mMyCenter == null) initMyCenterPage(this, uiVer);
		if (LoginHelper.isAssistManage()) { //助理版
			initAssistManagePage(this, params);
		} else if (LoginHelper.isLandlord()) { //房主版
			initLandlordPage(this, params, uiVer);
		} else { //住户版
			initRenterPage(this, params, uiVer);
		}
	}

	private void initMyCenterPage(BaseActivity activity, int uiVer) {
		if (uiVer == 0) {
			// Each page overrides show() to call showPage(this) first, so opening it replaces the
			// frame's content.
			mMyCenter = new MyCenter(activity, false) {
				@Override
				public void show() {
					showPage(this);
					super.show();
				}
			};
		} else {
			mMyCenter = new com.renteria.view.navigation_v2.MyCenter(activity, false) {
				@Override
				public void show() {
					showPage(this);
					super.show();
				}
			};
		}
	}

	private void initAssistManagePage(BaseActivity activity, LinearLayout.LayoutParams params) {
		mFirstView = new Home_Landlord(activity) {
			@Override
			public void show() {
				showPage(this);
				super.show();
			}
		};
		mTabHead.addView(mFirstView.getButton(), params);
		mTabHead.addView(new Contacts(activity) {
			@Override
			public void show() {
				showPage(this);
				super.show();
			}
		}.getButton(), params);
		// Assistants with function 2 get the expenses tab; others get the temporary renter tab in
		// that slot.
		if (LoginHelper.haveUseFunc(2)) {
			mTabHead.addView(new Expenses(activity) {
				@Override
				public void show() {
					showPage(this);
					super.show();
				}
			}.getButton(), params);
		} else {
			mTabHead.addView(new TemporaryRenter(activity) {
				@Override
				public void show() {
					showPage(this);
					super.show();
				}
			}.getButton(), params);
		}
		mTabHead.addView(mMyCenter.getButton(), params);
	}

	private void initLandlordPage(BaseActivity activity, LinearLayout.LayoutParams params, int uiVer) {
		// Version 1 uses the newer home page; any other value uses the door-management page, which
		// shares mBuildInfos.
		switch (uiVer) {
		case 1:
			mFirstView = new Home_Landlord(activity) {
				@Override
				public void show() {
					showPage(this);
					super.show();
				}
			};
			break;
		default:
			mFirstView = new DoorManageLandlord(activity, mBuildInfos) {
				@Override
				public void show() {
					showPage(this);
					super.show();
				}
			};
			break;
		}
		mTabHead.addView(mFirstView.getButton(), params);
		mTabHead.addView(new Contacts(activity) {
			@Override
			public void show() {
				showPage(this);
				super.show();
			}
		}.getButton(), params);
		mTabHead.addView(new Expenses(activity) {
			@Override
			public void show() {
				showPage(this);
				super.show();
			}
		}.getButton(), params);
		mTabHead.addView(mMyCenter.getButton(), params);
	}

	private void initRenterPage(BaseActivity activity, LinearLayout.LayoutParams params, int uiVer) {
		switch (uiVer) {
		case 1:
			// Same version choice as for landlords, using the resident pages.
			mFirstView = new Home_Renter(activity) {
				@Override
				public void show() {
					showPage(this);
					super.show();
				}
			};
			break;
		default:
			mFirstView = new DoorManageRenter(activity, mBuildInfos) {
				@Override
				public void show() {
					showPage(this);
					super.show();
				}
			};
			break;
		}
		mTabHead.addView(mFirstView.getButton(), params);
		mTabHead.addView(new Expenses(activity) {
			@Override
			public void show() {
				showPage(this);
				super.show();
			}
		}.getButton(), params);
		mTabHead.addView(mMyCenter.getButton(), params);
	}

	private static class MyHandler extends Handler {
		private MainActivity _activity;
		public MyHandler(MainActivity activity) {
			_activity = activity;
		}
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			// Every send method routes through here, so a new message replaces any still queued
			// with the same code and each action runs at most once per burst.
			removeMessages(msg.what);
			return super.sendMessageAtTime(msg, uptimeMillis);
		}
		@Override
		public void handleMessage(Message msg) {
			if (msg == null) return;
			switch (msg.what) {
			case WHAT_ASK_RELOGIN:
				_activity.showAskRelogin();
				break;
			case WHAT_EXECUTE_NEW_INTENT_ACTION:
				_activity.executeNewIntentAction();
				break;
			case WHAT_INIT_VIEW:
				_activity.initView();
				break;
			}
		}
	}
}
