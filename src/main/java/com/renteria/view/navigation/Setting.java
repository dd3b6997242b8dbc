/*
 * Builds the settings dialog. The constructor wires every row to one click listener, restores the
 * open-door confirmation switch for the logged-in phone number, and offsets the update progress
 * bar once layout is done. Clicks branch by view id into confirmation dialogs, the renter
 * permission query, feedback, about, logout with data clearing and restart, or the update check.
 * The update check runs on a plain thread and posts a message back through the message handler,
 * whose handler asks the user before downloadApk starts. The renter path instead downloads
 * straight from a URL taken from the check tip.
 */
package com.renteria.view.navigation;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.expand.util.SDCardUtils;
import com.renteria.AboutDialog;
import com.renteria.MainApplication;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.customview.SwitchButton;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.OSHelper;
import com.renteria.unit.SPUtil;
import com.renteria.unit.ShareDataHelper;
import com.renteria.unit.UpdateHelper;
import com.renteria.unit.UpdateInfo;
import com.renteria.unit.VersionHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.build_v2.RenterPowerByDoorDialog;
import com.renteria.view.common.OkButtonDialog;
import com.renteria.view.common_v2.ActionAdapter;
import com.renteria.view.common_v2.ActionItem;
import com.renteria.view.common_v2.BuildHouseHelper;
import com.renteria.view.common_v2.QueryResultDialog;
import com.renteria.view.user.FeedbackDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 设置
 */
public class Setting extends BaseTitleDialog {
	/**
	 * Message code that the checkUpdate thread sends and onHandleMessage answers by showing the
	 * update prompt.
	 */
	private static final int WHAT_UPDATE_APP_QUERY = 7;
	private static final String TAG = Setting.class.getSimpleName();
	/**
	 * isEngineer hides the open-door confirmation row, and isNewVersion shows the tip dot on the
	 * check-update row. The field initializers below run before this body, so mOnClick and
	 * mMsgHandler already exist when the listeners are attached.
	 */
	public Setting(BaseActivity activity, boolean isEngineer, boolean isNewVersion) {
		super(activity, R.layout.dialog_setting);
		setTitle(getString(R.string.my_setting));
		View btnOpenDoorQuer = findViewById(R.id.btnOpenDoorQuer);
		View btnCreateShortcut = findViewById(R.id.btnCreateShortcut);
		mStbOpenDoorQuer = (SwitchButton)findViewById(R.id.stbOpenDoorQuer);
		mBtnRenterPower = findViewById(R.id.btnRenterPower);
		mBtnCheckUpdate = findViewById(R.id.btnCheckUpdate);
		mPrbUpdate = (ProgressBar)findViewById(R.id.prbUpdate);
		View tipDotCheckUpdate = findViewById(R.id.tipDotCheckUpdate);
		TextView txvVersion = (TextView)findViewById(R.id.txvVersion);
		View btnFeedback = findViewById(R.id.btnFeedback);
		View btnAbout = findViewById(R.id.btnAbout);
		View btnLogout = findViewById(R.id.btnLogout);
		// Every change of the switch is saved under the current phone number. A failure is only
		// logged, so the shown state and the stored state can differ.
		mStbOpenDoorQuer.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean state) {
				try {
					ShareDataHelper.setOpenDoorConfirm(mActivity,
							LoginHelper.getPhoneNo(), state);
				} catch (Exception e) {
					L.e(TAG, e);
				}
			}
		});
		
		mBtnRenterPower.setOnClickListener(mOnClick);
		btnOpenDoorQuer.setOnClickListener(mOnClick);
		btnCreateShortcut.setOnClickListener(mOnClick);
		mBtnCheckUpdate.setOnClickListener(mOnClick);
		btnFeedback.setOnClickListener(mOnClick);
		btnAbout.setOnClickListener(mOnClick);
		btnLogout.setOnClickListener(mOnClick);
		
		//工程模式下隐藏开门确认
		if(isEngineer) btnOpenDoorQuer.setVisibility(View.GONE);
		else btnOpenDoorQuer.setVisibility(View.VISIBLE);
		if(isNewVersion) tipDotCheckUpdate.setVisibility(View.VISIBLE);
		mStbOpenDoorQuer.setSwitchOn(
				ShareDataHelper.getOpenDoorConfirm(mActivity, LoginHelper.getPhoneNo()));
		try {
			// The bar's left margin depends on where the button text ends, which is only known
			// after layout, so the offset is computed in a global layout listener.
			mBtnCheckUpdate.getViewTreeObserver()
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					try {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
							mPrbUpdate.getLayoutParams();
						// Unregistering here makes the adjustment run only on the first layout
						// pass.
						mBtnCheckUpdate.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						View txvText = mBtnCheckUpdate.findViewById(R.id.txvText);
						// Places the bar right of the text, with a gap equal to its own right
						// margin; e.g. text ending at 120 px with rightMargin 8 gives leftMargin
						// 128.
						params.leftMargin = txvText.getRight()+params.rightMargin;
						mPrbUpdate.setLayoutParams(params);
					} catch (Exception e) {}
				}
			});
		} catch (Exception e) {}
		
		// If the version lookup throws, a fixed unknown-version label is shown instead.
		try {
			txvVersion.setText(VersionHelper.getVersion());
		} catch (Exception e) {
			txvVersion.setText("未知版本");
		}
	}
	
	private SwitchButton mStbOpenDoorQuer;
	private View mBtnRenterPower;	//租客权限查询
	private View mBtnCheckUpdate;	//检查更新
	private ProgressBar mPrbUpdate;
	private QueryResultDialog mQueryDialog;
	/**
	 * Routes posted messages to this dialog's onHandleMessage, which lets the update-check thread
	 * hand the prompt back.
	 */
	private DismissView.MessageHandler mMsgHandler =
		new DismissView.MessageHandler(this);
	
	/**
	 * Callbacks for the renter permission query dialog opened from the renter power row.
	 */
	private ActionAdapter.OnActionListener mOnAction = new ActionAdapter.OnActionListener() {
		@Override
		public boolean onFilter(int actionResId, ActionItem item) {
			// Returns true only for the renter power action on items that are login accounts;
			// every other action or item gets false.
			boolean result = false;
			switch(actionResId) {
			case R.string.build_renter_power:
				if(item.isLoginAccount()) result = true;
				break;
			}
			return result;
		}
		@Override
		public void onAction(int actionResId, ActionItem item) {
			switch (actionResId) {
			case R.string.build_renter_power:	//租客管理
				try {
					// A renter with an empty phone number cannot be managed, so a toast explains
					// this instead of opening the permission dialog.
					if(TextUtils.isEmpty(item.getPhoneNo()))
						mActivity.showToastDialog("该租客未注册迈斯开门，您暂时不能对他进行权限管理");
					else new RenterPowerByDoorDialog(mActivity, item).show();
				} catch (Exception e) {
					L.e(TAG, e);
				}
				break;
			}
		}
	};
	
	/**
	 * One listener serves all rows: it logs the click, then dispatches by view id.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);
			switch(v.getId()) {
			case R.id.btnOpenDoorQuer:
				// Clicking anywhere on the row flips the switch, not only clicking the switch
				// itself.
				boolean state = !mStbOpenDoorQuer.getSwitchOn();
				mStbOpenDoorQuer.setSwitchOn(state);
				break;
			case R.id.btnCreateShortcut:
				new QuestionDialog(mActivity, "创建快捷方式",
						"是否在桌面上创建快捷方式？", new QuestionDialog.ButtonStyle("我要创建", "以后再说")) {
					@Override
					protected void onDismissed(int result, IntentData item) {
						super.onDismissed(result, item);
						// Only a result of -1 creates the shortcut; any other dismissal does
						// nothing.
						if(result == -1) {
							OSHelper.addShortcut(mActivity);
							mActivity.showToastDialog("快捷方式创建成功！");
						}
					}
				}.show();
				break;
				
			case R.id.btnRenterPower:
				mQueryDialog = new QueryResultDialog(mActivity, mOnAction, R.string.build_renter_power);
				mQueryDialog.show();
				break;
			case R.id.btnCheckUpdate:
				// A visible progress bar means a download is running, so the click is ignored
				// until onPostExecute hides the bar.
				if(mPrbUpdate.getVisibility() != View.VISIBLE) {
					UpdateHelper.DialogInfo checkTip =
							UpdateHelper.getCheckTip();
					// In renter mode with a check tip, the tip replaces the normal check. Its text
					// and button labels build the dialog. With no OK button nothing is shown, and
					// with no cancel button the dialog has a single button.
					if(LoginHelper.isSwitchToRenter() && checkTip != null) {
						final UpdateHelper.ButtonInfo okButton = checkTip.getOkButton();
						UpdateHelper.ButtonInfo cancelButton = checkTip.getCancelButton();
						if(okButton != null) {
							QuestionDialog.ButtonStyle buttonStyle;
							if(cancelButton == null) {
								buttonStyle = new QuestionDialog.ButtonStyle(okButton.getText());
							} else {
								buttonStyle = new QuestionDialog.ButtonStyle(
										okButton.getText(), cancelButton.getText());
							}
							new QuestionDialog(mActivity, "检查新版",
									checkTip.getDescribe(), buttonStyle) {
								@Override
								protected void onDismissed(int result, IntentData item) {
									super.onDismissed(result, item);
									if(result == -1) {
										try {
											// An empty URL makes accepting a no-op, and exceptions
											// from starting the download are swallowed.
											if(!TextUtils.isEmpty(okButton.getUrl()))
												downloadRenterApk(okButton.getUrl());
										} catch (Exception e) {}
									}
								}
							}.show();
						}
					}
					else checkUpdate();
				}
				break;
			case R.id.btnFeedback:
				new FeedbackDialog(mActivity).show();
				break;
			case R.id.btnAbout:
				new AboutDialog(mActivity).show();
				break;
			case R.id.btnLogout:
				new QuestionDialog(mActivity, getString(R.string.my_logout),
						"退出登录后，当前帐号的缓存数据将会被清空！", new QuestionDialog.ButtonStyle(
								getString(R.string.my_logout), "取消", false)) {
					@Override
					protected void onDismissed(int result, IntentData item) {
						super.onDismissed(result, item);
						if(result == -1) {
							// Logout is requested first. The clearing steps are guarded so that a
							// failure while clearing still lets the activity finish and the app
							// restart.
							ConnectHelper.logout();
							try {
								BuildHouseHelper.clearAllBuild();
								LoginHelper.clearLastLogin();
								//清除当前APP实例对当前园区的选择
								SPUtil.setChosenBuildId(mActivity, 0);
							} catch (Exception e) {
								L.e(TAG, e);
							}
							mActivity.finish();
							//重启
							MainApplication.restart(mActivity.getBaseContext());
						}
					}
				}.show();
				break;
			}
		}
	};
	
	@Override
	public void show() {
		// Renter power visibility is recomputed on every show. The row is hidden by default and
		// shown only when haveUseFunc(4) holds and the login type is 2 or 3.
		super.show();
		mBtnRenterPower.setVisibility(View.GONE);
		List<Integer> types = Arrays.asList(2, 3);
		if(LoginHelper.haveUseFunc(4) &&
				types.contains(LoginHelper.getType())) {
			mBtnRenterPower.setVisibility(View.VISIBLE);
		}
	}
	
	private void checkUpdate() {
		// Shows a progress dialog, then fetches update info on a new thread. Both the failure path
		// and the success path close the dialog.
		mActivity.showProgressDialog("正在检查更新...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				UpdateInfo upInfo;
				try {
					upInfo = UpdateHelper.getUpdateInfo();
				} catch (Exception e) {
					upInfo = null;
					L.e("MainActivity.onResume", e);
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("更新失败，请重试或联系客服！");
					return;
				}
				try {
					mActivity.closeProgressDialog();
					// An update is offered only when the remote version is strictly greater; e.g.
					// local 105 against remote 106 posts the prompt, while equal versions or null
					// info report up to date.
					if(upInfo != null && VersionHelper.versionToInt() < upInfo.getVersion()) {
						String describe, updateDesc = upInfo.getUpdateDesc();
						if(TextUtils.isEmpty(updateDesc)) describe = "发现新版本！";
						else describe = String.format("发现新版本！本次更新：\n%s", updateDesc);
						// Hands the description to the handler, where the prompt dialog is built.
						mMsgHandler.sendMessage(WHAT_UPDATE_APP_QUERY, describe);
					} else {
						mActivity.showToastDialog("当前已经是最新版本了！");
					}
				} catch (Exception e) {
					L.e("Setting.checkUpdate", e);
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("更新失败，请重试或联系客服！");
				}
			}
		}).start();
	}
	
	/**
	 * 下载APK
	 */
	private void downloadApk() {
		// Showing the bar also blocks further update clicks until the task finishes.
		mPrbUpdate.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Integer, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				// Resets the bar to 0 before the download reports anything.
				publishProgress(0);
				Object result;
				try {
					String downPath = SDCardUtils.formatFilePath(mActivity, "download", "MaxODApp.apk");
					// Returns the saved file, which onPostExecute installs. An exception is
					// returned as the result instead of being thrown.
					result = UpdateHelper.downloadApk(downPath, -1L, new UpdateHelper.IProgressReport() {
						// Progress from 0 to 1 is scaled to percent and published only when the
						// whole percent changes; e.g. 0.421 then 0.428 both give 42, so only the
						// first is published.
						int oldProgress=0;
						@Override
						public void onReport(double progress) {
							int newProgress = (int)(progress*100);
							if(oldProgress != newProgress) {
								publishProgress(newProgress);
								oldProgress = newProgress;
							}
						}
					});
					// Forces the bar to full even if the last report was below 1.
					publishProgress(100);
				} catch (Exception e) {
					L.e("LoginDialog.updateApp", e);
					result = e;
				}
				return result;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				int progress = values[0];
				mPrbUpdate.setProgress(progress);
			}
			@Override
			protected void onPostExecute(Object result) {
				mPrbUpdate.setVisibility(View.GONE);
				// The result is either an exception or the downloaded File. An ArrayStoreException
				// shows its message and finishes the activity on dismissal; any other failure
				// offers the service phone.
				if(result instanceof Exception) {
					if(result instanceof ArrayStoreException) {
						String describe = String.format("更新失败，%s", L.getMessage((Exception)result));
						new OkButtonDialog(mActivity, "更新失败", describe, "我知道了") {
							@Override
							protected void onDismissed(int result, IntentData item) {
								super.onDismissed(result, item);
								mActivity.finish();
							}
						}.show();
					} else {
						String describe = String.format("更新失败，请重试或联系客服\n客服电话：%s",
								MetaDataHelper.getServicePhone());
						new QuestionDialog(mActivity, "更新失败", describe, new
								QuestionDialog.ButtonStyle("退出系统", "联系客服")) {
							@Override
							protected void onDismissed(int result, IntentData item) {
								super.onDismissed(result, item);
								// Any result other than -1 dials the service phone; the activity
								// finishes either way.
								if(result != -1)
									mActivity.callPhone(MetaDataHelper.getServicePhone());
								mActivity.finish();
							}
						}.show();
					}
				} else {
					// Hands the APK to the system package installer as a new task, then finishes
					// the activity.
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile((File)result),
							"application/vnd.android.package-archive");
					mActivity.startActivity(intent);
					mActivity.finish();
				}
			}
		}.execute();
	}
	
	/**
	 * Same flow as downloadApk, but it downloads from the given URL into a separate file name. A
	 * failure here leaves the activity open unless the user chooses to contact service.
	 */
	private void downloadRenterApk(String url) {
		mPrbUpdate.setVisibility(View.VISIBLE);
		new AsyncTask<String, Integer, Object>() {
			@Override
			protected Object doInBackground(String... params) {
				publishProgress(0);
				Object result;
				try {
					String downPath = SDCardUtils.formatFilePath(mActivity, "download", "MaxRenter.apk");
					result = UpdateHelper.downloadApk(downPath, params[0], new UpdateHelper.IProgressReport() {
						int oldProgress=0;
						@Override
						public void onReport(double progress) {
							int newProgress = (int)(progress*100);
							if(oldProgress != newProgress) {
								publishProgress(newProgress);
								oldProgress = newProgress;
							}
						}
					});
					publishProgress(100);
				} catch (Exception e) {
					L.e("LoginDialog.updateApp", e);
					result = e;
				}
				return result;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				int progress = values[0];
				mPrbUpdate.setProgress(progress);
			}
			@Override
			protected void onPostExecute(Object result) {
				mPrbUpdate.setVisibility(View.GONE);
				if(result instanceof Exception) {
					if(result instanceof ArrayStoreException) {
						String describe = String.format("更新失败，%s", L.getMessage((Exception)result));
						// Unlike downloadApk, dismissing this dialog does not finish the activity.
						new OkButtonDialog(mActivity, "更新失败", describe, "我知道了").show();
					} else {
						String describe = String.format("更新失败，请重试或联系客服\n客服电话：%s",
								MetaDataHelper.getServicePhone());
						new QuestionDialog(mActivity, "更新失败", describe, new
								QuestionDialog.ButtonStyle("我知道了", "联系客服")) {
							@Override
							protected void onDismissed(int result, IntentData item) {
								super.onDismissed(result, item);
								// Only the contact button dials the service phone and finishes the
								// activity; the other button just closes the dialog.
								if(result != -1) {
									mActivity.callPhone(MetaDataHelper.getServicePhone());
									mActivity.finish();
								}
							}
						}.show();
					}
				} else {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile((File)result),
							"application/vnd.android.package-archive");
					mActivity.startActivity(intent);
					mActivity.finish();
				}
			}
		}.execute(url);
	}
	
	@Override
	protected void onHandleMessage(Message msg) {
		switch(msg.what) {
		case WHAT_UPDATE_APP_QUERY:
			new QuestionDialog(mActivity, "是否更新", (String)msg.obj,
					new QuestionDialog.ButtonStyle("现在更新", "以后再说")) {
				@Override
				protected void onDismissed(int result, IntentData item) {
					super.onDismissed(result, item);
					if(result == -1) {
						downloadApk();
					}
				}
			}.show();
			break;
		}
		super.onHandleMessage(msg);
	}
}
