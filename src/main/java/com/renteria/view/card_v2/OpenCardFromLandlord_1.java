/*
 * Runs the first step of a landlord card-opening flow: the landlord supplies an ID card photo,
 * which is recognised in the background to fill name, ID number and address, then enters the
 * tenant's phone number and, in some configurations, an SMS code. The shared OpenCardInfo carries
 * all entered data to the OpenCardFromLandlord_3 dialog. On Next, a building config request sets
 * NeedPayment, then submit validates every bound TipView, optionally verifies the SMS code, copies
 * the fields into the info object and shows the next dialog. Photo menus and the code countdown
 * run through mMsgHandler and onHandleMessage.
 */
package com.renteria.view.card_v2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.expand.util.IntentData;
import com.idcard.IdCardHelper;
import com.idcard.IdCardInfo;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.LowServiceExConfig;
import com.renteria.communication.phone.MAMsg0x00000006;
import com.renteria.communication.phone.MAMsg0x00000050;
import com.renteria.communication.phone.MAMsg0x0000005F;
import com.renteria.customview.IdCardNoWatcher;
import com.renteria.customview.PhoneNoWatcher;
import com.renteria.customview.TipView;
import com.renteria.db.ConfigHelper;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.IdCardNoHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ImagePreviewDialog;
import com.renteria.view.common.PhotoSelectMenu;
import com.renteria.view.ocr.OpenLocalPhotoDialog;
import com.renteria.view.ocr.TakePhotoDialog;

import java.security.InvalidParameterException;

/**
 * 房东开卡<br>
 * 拍摄身份证
 */
public class OpenCardFromLandlord_1 extends BaseTitleDialog {
	/** 拍摄身份证按钮 */
	private static final int WHAT_SHOW_TAKE_PHOTO = 1;
	/** 调用相册按钮 */
	private static final int WHAT_SHOW_LOCAL_PHOTO = 2;
	/** 倒计时 */
	private static final int WHAT_COUNT_DOWN = 3;
	/** 取消倒计时 */
	private static final int WHAT_CANCEL_COUNT_DOWN = 4;
	
	/**
	 * Log tag for errors caught in handlers and callbacks.
	 */
	private static final String TAG = OpenCardFromLandlord_1.class.getSimpleName();
	/** 信息传递对象 */
	private OpenCardInfo mInfo;
	
	/** 身份证照片 */
	private ImageView mImgIdCard;
	/** 身份证照片占位 */
	private View mImgIdCardTip;
	/** 按钮（重新添加身份证） */
	private View mBtnReaddIdImg;
	private EditText mEdtIdCardNo;
	private EditText mEdtName;
	private EditText mEdtAddress;
	private EditText mEdtPhoneNo;
	private EditText mEdtSecurityCode;
	/**
	 * Each TipView is bound in the constructor to one input, and checkInputValue asks it for an
	 * error text; the security code tip only counts when the code layout is shown.
	 */
	private TipView mTipIdImg;
	private TipView mTipName;
	private TipView mTipIdCardNo;
	private TipView mTipAddress;
	private TipView mTipPhoneNo;
	private TipView mTipSecurityCode;
	/** 验证码布局 */
	private LinearLayout mLySecurityCode;
	/** 发送验证码按钮 */
	private Button mBtnGetCode;
	/** 缓存的身份证图片对象 */
	private Bitmap mCardImage;
	
	/**
	 * Delivers WHAT_* messages to onHandleMessage; the countdown reposts WHAT_COUNT_DOWN to itself
	 * here with a one-second delay.
	 */
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	/** 下一个对话框 */
	private OpenCardFromLandlord_3 mNextDialog;
	/** 剩余倒计时 */
	private int mRemainderTime = 90;
	/** 是否显示验证码布局 */
	private boolean mIsDisplayCode = false;
	/** 是否获取验证码进行倒计时 */
	private boolean mIsGetSecurityCode = false;
	
	/***
	 * 构造函数
	 * @param activity Activity对象
	 * @param openCardInfo 传递信息对象
	 */
	public OpenCardFromLandlord_1(BaseActivity activity, OpenCardInfo openCardInfo) {
		// The layout must be inflated by the base class before any findViewById below.
		super(activity, R.layout.v2_dialog_open_card_from_landlord_1);
		this.setTitle(getString(R.string.open_card_landlord_title_1));
		
		// Kept by reference and handed to the next dialog, so both dialogs read and write the same
		// Name, IdNo, Address and image fields.
		mInfo = openCardInfo;
		
		mImgIdCard = (ImageView) this.findViewById(R.id.imgIdCard);
		mImgIdCardTip = this.findViewById(R.id.imgIdCardTip);
		mBtnReaddIdImg = this.findViewById(R.id.btnReaddIdImg);
		
		mEdtIdCardNo = (EditText) this.findViewById(R.id.edtIdNo);
		mEdtName = (EditText) this.findViewById(R.id.edtName);
		mEdtAddress = (EditText) this.findViewById(R.id.edtAddress);
		mEdtPhoneNo = (EditText) this.findViewById(R.id.edtPhoneNo);
		mEdtSecurityCode = (EditText) this.findViewById(R.id.edtSecurityCode);
		
		mTipIdImg = (TipView) this.findViewById(R.id.tipIdImg);
		mTipName = (TipView) this.findViewById(R.id.tipName);
		mTipIdCardNo = (TipView) this.findViewById(R.id.tipIdNo);
		mTipAddress = (TipView) this.findViewById(R.id.tipAddress);
		mTipPhoneNo = (TipView) this.findViewById(R.id.tipPhoneNo);
		mTipSecurityCode = (TipView) this.findViewById(R.id.tipSecurityCode);
		mLySecurityCode = (LinearLayout) this.findViewById(R.id.lySecurityCode);
		
		View btnNext = this.findViewById(R.id.btnNext);
		mBtnGetCode = (Button) this.findViewById(R.id.btnGetSecurityCode);
		
		// 添加IdCardNo输入框的TextWatcher
		mEdtIdCardNo.addTextChangedListener(new IdCardNoWatcher(mEdtIdCardNo));
		// 添加PhoneNo输入框的TextWatcher
		mEdtPhoneNo.addTextChangedListener(new PhoneNoWatcher(mEdtPhoneNo));
		// All six tips share mOnInputCheck, which tells the bound views apart by id.
		mTipIdImg.setOnInputCheckListener(mOnInputCheck, mImgIdCard);
		mTipName.setOnInputCheckListener(mOnInputCheck, mEdtName);
		mTipIdCardNo.setOnInputCheckListener(mOnInputCheck, mEdtIdCardNo);
		mTipAddress.setOnInputCheckListener(mOnInputCheck, mEdtAddress);
		mTipPhoneNo.setOnInputCheckListener(mOnInputCheck, mEdtPhoneNo);
		mTipSecurityCode.setOnInputCheckListener(mOnInputCheck, mEdtSecurityCode);
		
		// 使用软件绘制层，关闭硬件加速
		mImgIdCard.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// Photo, re-add, Next and get-code clicks all go through mOnClick.
		mImgIdCard.setOnClickListener(mOnClick);
		mBtnReaddIdImg.setOnClickListener(mOnClick);
		btnNext.setOnClickListener(mOnClick);
		mBtnGetCode.setOnClickListener(mOnClick);
	}
	
	/**判断是否显示短信验证码布局*/
	private boolean isDisplayCode() {
		L.d("isDisplayCode", "LoginHelper.isAssistManage()-->%s, ConfigHelper.getLowServerConfig()-->%s", 
				LoginHelper.isAssistManage(), ConfigHelper.getLowServerConfig());
		// The SMS code layout is used only when both the assist-manage login flag and the
		// low-server config are true.
		return LoginHelper.isAssistManage() && ConfigHelper.getLowServerConfig();
	}
	
	@Override
	public void show() {
		// Reloads image and phone from mInfo on every show, so reopening the dialog restores
		// earlier input.
		if (mInfo == null) {
			showIdCardImage(null);
			mEdtPhoneNo.setText(null);
		} else {
			showIdCardImage(mInfo.IdImage);
			mEdtPhoneNo.setText(PhoneNoHelper.formatPhoneNo(mInfo.getNotifyPhoneNo()));
		}
		showIdCardInfo();
		
		// Cached here because submit reads mIsDisplayCode later to choose which fields to check
		// and whether to verify the code with the server.
		mIsDisplayCode = isDisplayCode();
		if (mIsDisplayCode) {
			mLySecurityCode.setVisibility(View.VISIBLE);
		} else {
			mLySecurityCode.setVisibility(View.GONE);
		}
		
		// Called last so the views are already filled when the dialog appears.
		super.show();
	}
	
	@Override
	protected void onDismissed(int resultCode, IntentData resultData) {
		super.onDismissed(resultCode, resultData);
		// Releases the preview bitmap whenever the dialog closes, whatever the result.
		recycleBitmap();
		System.gc();
	}
	
	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		// Both photo branches pass the chosen image path, read from the result extras, to
		// identifyPhoto only on RESULT_OK; cancelling leaves the current image.
		case WHAT_SHOW_TAKE_PHOTO: // 拍照
			new TakePhotoDialog(mActivity, R.string.ocr_id_card_tip) {
				@Override
				public CharSequence getTitle() {
					return OpenCardFromLandlord_1.this.getTitle();
				}
				
				@Override
				protected void onDismissed(int resultCode, IntentData resultData) {
					super.onDismissed(resultCode, resultData);
					if (resultCode == Activity.RESULT_OK) {
						String imgPath = (String) resultData.getExtras();
						OpenCardFromLandlord_1.this.identifyPhoto(imgPath);
					}
				}
			}.show();
			break;
		case WHAT_SHOW_LOCAL_PHOTO: // 选择相册
			new OpenLocalPhotoDialog(mActivity, false) {
				@Override
				public CharSequence getTitle() {
					return OpenCardFromLandlord_1.this.getTitle();
				}
				
				@Override
				protected void onDismissed(int resultCode, IntentData resultData) {
					super.onDismissed(resultCode, resultData);
					if (resultCode == Activity.RESULT_OK) {
						String imgPath = (String) resultData.getExtras();
						OpenCardFromLandlord_1.this.identifyPhoto(imgPath);
					}
				}
			}.show();
			break;
		// Trace from mRemainderTime 90: the button shows "已发送(90)" and the value drops to 89, then
		// a tick is posted a second later; the tick showing (1) drops it to 0, which is not above
		// 0, so the countdown is cancelled and the button re-enabled.
		case WHAT_COUNT_DOWN: // 倒计时
			// If the flag was cleared in the meantime, a pending tick ends the countdown instead
			// of drawing.
			if (mIsGetSecurityCode) {
				mBtnGetCode.setText(String.format("已发送(%d)", mRemainderTime));
				mRemainderTime--;
				if (mRemainderTime > 0) {
					mMsgHandler.sendMessageDelayed(WHAT_COUNT_DOWN, 1000L);
				} else {
					cancelListenerCode();
				}
			} else {
				cancelListenerCode();
			}
			break;
		case WHAT_CANCEL_COUNT_DOWN: // 取消倒计时
			cancelListenerCode();
			break;
		default:
			break;
		}
	}
	
	/**取消短信验证码倒计时*/
	private void cancelListenerCode() {
		// The flag guard makes repeat calls harmless, and removing queued WHAT_COUNT_DOWN messages
		// stops the delayed loop.
		if (mIsGetSecurityCode) {
			mMsgHandler.removeMessages(WHAT_COUNT_DOWN);
			mIsGetSecurityCode = false;
			mBtnGetCode.setText("重新发送");
			mBtnGetCode.setEnabled(true);
		}
	}
	
	/**
	 * 将指定的图片路径进行识别
	 * 
	 * @param photoPath - 图片路径
	 */
	private void identifyPhoto(String photoPath) {
		// The image is shown before recognition starts, so it stays visible even if recognition
		// fails.
		showIdCardImage(photoPath);
		// 启动识别
		mActivity.showProgressDialog(
				MetaDataHelper.getTimeout() * 2, "请稍候,正在识别中...", new Object[0]);
		// templateRecog runs off the UI thread; any exception is logged and turned into a null
		// result, which onPostExecute handles as a failure.
		new AsyncTask<String, Void, IdCardInfo>() {

			@Override
			protected IdCardInfo doInBackground(String... params) {
				IdCardInfo info = null;
				try {
					info = IdCardHelper.templateRecog(mActivity, params[0]);
				} catch (Exception e) {
					L.e("templateRecog", e);
				}
				return info;
			}

			@Override
			protected void onPostExecute(IdCardInfo result) {
				// The portrait is copied from any non-null result, even one that isEmpty reports
				// as empty.
				if (result != null) {
					mInfo.Portrait = result.getPortrait();
				}
				// On failure the earlier Name, IdNo and Address stay in mInfo and are shown again
				// below.
				if (result == null || result.isEmpty()) {
					mActivity.showToastDialog("识别失败，请换一张图片试试！");
				} else {
					mInfo.Name = result.getName();
					mInfo.setIdNo(result.getCardNum());
					mInfo.Address = result.getAddress();
				}
				showIdCardInfo();
				// The progress dialog is closed on both paths, after the fields are refreshed.
				mActivity.closeProgressDialog();
			}
		}.execute(photoPath);
	}
	
	/**
	 * 获取配置信息。
	 * 
	 * @param runnable - 获取成功的后续操作
	 */
	private void getLowServiceConfig(final Runnable runnable) {
		//获取楼栋配置
		mActivity.showProgressDialog("正在获取楼栋配置...");
		// Requests the config for mInfo.ServerId; the progress dialog is closed on every reply,
		// error or not.
		ConnectHelper.sendMessage(new MAMsg0x00000050(mInfo.ServerId) {

			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.closeProgressDialog();
				if (backBag.isError()) {
					mActivity.showToastDialog("获取楼栋配置失败，%s！", backBag.getResultDescribe(mInfo.ServerId));
				} else {
					LowServiceExConfig config = (LowServiceExConfig) backBag.getValue(1);
					// NeedPayment is true only when bit 0x2 of the attribute is set: attribute 3
					// gives 3 & 2 = 2, so true; attribute 1 gives 0, so false.
					mInfo.NeedPayment = (config.getAttribute() & 0x2) == 0x2;
					if (runnable != null) {
						// The follow-up runs only on success and is posted to the UI thread
						// because it touches views; on error submit is never reached.
						mActivity.runOnUiThread(runnable);
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * 显示身份证信息
	 */
	private void showIdCardInfo() {
		// Any exception while filling the fields is logged rather than thrown, so show and
		// onPostExecute still go on.
		try {
			if (mInfo != null) {
				mEdtName.setText(mInfo.Name);
				mEdtIdCardNo.setText(mInfo.getIdNo()); // 自动对身份证号进行格式化
				mEdtAddress.setText(mInfo.Address);
			}
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	
	/**
	 * 释放身份证预览图片
	 */
	private void recycleBitmap() {
		// From a worker thread the method re-posts itself, so the ImageView and bitmap are only
		// touched on the main thread.
		if (!isMainLooper()) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					recycleBitmap();
				}
			});
		} else {
			// 先将预览图设为null，防止回收图片后再显示预览
			mImgIdCard.setImageBitmap(null);
			// 如果有预览图片则进行回收，防止内存泄露
			if (mCardImage != null) {
				try {
					// Recycled after the ImageView stopped referencing it; the field is nulled so
					// the next call does not recycle it again.
					mCardImage.recycle();
					mCardImage = null;
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 显示身份证图片。
	 * 
	 * @param imagePath - 身份证图片路径
	 */
	private void showIdCardImage(String imagePath) {
		// The old bitmap is freed first, so at most one preview bitmap is held at a time.
		recycleBitmap();
		
		if (mInfo != null) {
			// The path is stored even if the load fails, and a null path clears it; the photo
			// check tests this path, not the bitmap.
			mInfo.IdImage = imagePath;
		}
		mCardImage = BitmapLoader.getBitmapFromFile(imagePath);
		// With no bitmap the placeholder shows and the re-add button is hidden, which also makes a
		// photo tap open the photo menu instead of the preview.
		if (mCardImage == null) {
			mImgIdCardTip.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			mBtnReaddIdImg.setVisibility(View.INVISIBLE);
		} else {
			mImgIdCardTip.setVisibility(View.GONE);
			mImgIdCard.setImageBitmap(mCardImage);
			mBtnReaddIdImg.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each case rejects its input by throwing InvalidParameterException with the message to show;
	 * returning normally means the value passed.
	 */
	private TipView.OnInputCheckListener mOnInputCheck = new TipView.OnInputCheckListener() {
		
		@Override
		public void onCheck(View view, TipView tipView) {
			switch (view.getId()) {
			case R.id.imgIdCard: // 身份证照片检查
				if (mInfo.IdImage == null) {
					throw new InvalidParameterException("身份证正面照不能为空！");
				}
				break;
			case R.id.edtName: // 姓名
				String userName = mEdtName.getText().toString();
				if (TextUtils.isEmpty(userName)) {
					throw new InvalidParameterException("姓名不能为空！");
				}
				break;
			case R.id.edtIdNo: // 身份证号
				// 过滤掉所有空白字符，并将所有英文字符转为大写。
				String idCardNo = IdCardNoHelper.parseIdCardNoToUpperCase(mEdtIdCardNo.getText());
				if (TextUtils.isEmpty(idCardNo)) {
					throw new InvalidParameterException("身份证号不能为空！");
				} else if (!IdCardNoHelper.verify(idCardNo)) {
					throw new InvalidParameterException("身份证号格式不正确！");
				}
				// 不能给当前账号本人发卡
				AccountDetailInfo detailInfo = ConnectHelper.getDetailAccount();
				// The comparison ignores case, so an entered number ending in x still matches a
				// stored one ending in X.
				if (idCardNo.equalsIgnoreCase(detailInfo.getIdNo())) {
					throw new InvalidParameterException("请使用换卡功能给自己发卡！");
				}
				break;
			case R.id.edtPhoneNo: // 手机号检查
				String tenantPhoneNo = PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText());
				if (TextUtils.isEmpty(tenantPhoneNo)) {
					throw new InvalidParameterException("租客手机号不能为空！");
				}
				if (!PhoneNoHelper.IsValidMobileNo(tenantPhoneNo)) {
					throw new InvalidParameterException("手机号格式不正确！");
				}
				break;
			case R.id.edtSecurityCode: // 手机验证码
				String securiityCode = mEdtSecurityCode.getText().toString();
				if (TextUtils.isEmpty(securiityCode)) {
					throw new InvalidParameterException("请输入短信验证码！");
				}
				break;
			}
		}
	};
	
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		
		@Override
		public void onOneClick(View v) {
			// Every click is logged before it is handled.
			OpenCardFromLandlord_1.this.saveUseLog("Click", v);
			try {
				switch (v.getId()) {
				case R.id.imgIdCard: // 查看身份证图片
				case R.id.btnReaddIdImg: // 重新添加身份证图片
					// A photo tap opens the preview only when an image is loaded, which is when
					// the re-add button is visible; otherwise, or for the re-add button, the photo
					// source menu opens.
					if (v.getId() == R.id.imgIdCard && mBtnReaddIdImg.getVisibility() == View.VISIBLE) {
						if (!TextUtils.isEmpty(mInfo.IdImage)) {
							new ImagePreviewDialog(mActivity, mInfo.IdImage, 0).show();
						}
					} else {
						new PhotoSelectMenu(mActivity) {
							
							@Override
							public CharSequence getTitle() {
								return OpenCardFromLandlord_1.this.getTitle();
							}
							
							@Override
							protected void showTakePhoto() {
								// Menu choices are sent through the handler, so the photo dialogs
								// are opened from onHandleMessage.
								OpenCardFromLandlord_1.this.mMsgHandler.sendMessage(WHAT_SHOW_TAKE_PHOTO);
							}
							
							@Override
							protected void showLocalPhoto() {
								OpenCardFromLandlord_1.this.mMsgHandler.sendMessage(WHAT_SHOW_LOCAL_PHOTO);
							}
						}.show();
					}
					break;
				case R.id.btnNext: // 下一步
					hideSoftInput();
					// Built once and reused on later clicks; its dismiss closes this dialog only
					// on RESULT_OK.
					if (mNextDialog == null) {
						mNextDialog = new OpenCardFromLandlord_3(mActivity, mInfo) {
							
							@Override
							protected void onDismissed(int resultCode, IntentData resultData) {
								super.onDismissed(resultCode, resultData);
								if (resultCode == Activity.RESULT_OK) {
									OpenCardFromLandlord_1.this.nextDialogDismiss(resultCode);
								}
							}
						};
					}
					// The config is fetched again on every Next click, and submit runs only after
					// a successful reply.
					getLowServiceConfig(new Runnable() {
						
						@Override
						public void run() {
							try {
								submit();
							} catch (Exception e) {
								L.e("OpenCardFromLandlord_1.nextClick", e);
							}
						}
					});
					break;
				case R.id.btnGetSecurityCode: // 获取验证码
					// Ignored while a countdown is running; the button is disabled then as well.
					if (!mIsGetSecurityCode) {
						String phoneNumber = PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText());
						// Only the phone number is checked before sending the code request.
						StringBuilder errMsg = checkInputValue(mTipPhoneNo);
						if (errMsg.length() > 0) {
							mActivity.showToastDialog(errMsg.toString());
						} else {
							mActivity.showProgressDialog("正在发送验证码...");
							ConnectHelper.sendMessage(new MAMsg0x00000006(phoneNumber, 0, 9999) {
								
								@Override
								public boolean onCallbackByMsg(MessageBag backBag) {
									mActivity.closeProgressDialog();
									try {
										if (backBag.isError()) {
											mActivity.showToastDialog("发送验证码失败，%s！", backBag.getResultDescribe());
											// Cancelling here has an effect only if an earlier
											// countdown is still flagged as running.
											mMsgHandler.sendMessage(WHAT_CANCEL_COUNT_DOWN);
										} else {
											// The flag and the counter are set before the first
											// tick is posted; otherwise the tick would see the
											// flag false and cancel at once.
											mIsGetSecurityCode = true;
											mRemainderTime = 90;
											mMsgHandler.sendMessage(WHAT_COUNT_DOWN);
											mActivity.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													try {
														// Stays disabled until cancelListenerCode re-enables
														// it at the end of the countdown or after a failure.
														mBtnGetCode.setEnabled(false);
													} catch (Exception e) {
														L.e(TAG, e);
													}
												}
											});
										}
									} catch (Exception e) {
										L.e(TAG, e);
									}
									return true;
								}
							});
						}
					}
					break;
				}
			} catch (Exception ex) {
				// Any exception in a click branch is logged and the dialog stays open.
				L.e(TAG, ex);
			}
		}
	};
	
	/**
	 * 下一个对话框确认关闭后调用
	 * 
	 * @param resultCode - 下一个对话框的结果
	 */
	private void nextDialogDismiss(int resultCode) {
		// Passes the next dialog's success result on, then closes this dialog.
		setResultCode(resultCode);
		dismiss();
	}
	
	/**
	 * 检查输入值
	 * 
	 * @param tipViews - 输入框对象
	 * @return	返回错误信息，无错误返回空内容
	 */
	private StringBuilder checkInputValue(TipView ... tipViews) {
		// Joins the errors with newlines: two failing tips give "errorA\nerrorB". A null or empty
		// argument, or only null tips, gives an empty builder, which callers read as valid input.
		StringBuilder errMsg = new StringBuilder();
		if (tipViews != null) {
			for (TipView tipView : tipViews) {
				if (tipView == null) {
					continue;
				}
				String error = tipView.checkInputText();
				if (!TextUtils.isEmpty(error)) {
					if (errMsg.length() > 0) {
						errMsg.append('\n');
					}
					errMsg.append(error);
				}
			}
		}
		return errMsg;
	}
	
	/**
	 * 开始提交保存数据
	 */
	private void submit() {
		StringBuilder errMsg;
		// The security code is checked only when its layout is shown.
		if (mIsDisplayCode) {
			errMsg = checkInputValue(mTipIdImg, mTipName, mTipIdCardNo, mTipAddress, mTipPhoneNo, mTipSecurityCode);
		} else {
			errMsg = checkInputValue(mTipIdImg, mTipName, mTipIdCardNo, mTipAddress, mTipPhoneNo);
		}
		if (errMsg.length() > 0) {
			mActivity.showToastDialog(errMsg.toString());
		} else {
			if (mIsDisplayCode) {
				mActivity.showProgressDialog("正在请求数据...");
				Short code;
				try {
					// Short.valueOf accepts only a number in the short range: "1234" becomes 1234
					// and "0123" becomes 123, while "40000" or text with letters throws and shows
					// the retry toast.
					code = Short.valueOf(mEdtSecurityCode.getText().toString());
				} catch (Exception e) {
					mActivity.showToastDialog("验证码输入错误，请重新输入！");
					mActivity.closeProgressDialog();
					return;
				}
				// Sends the phone number and the parsed code to the server; all UI work in the
				// reply is posted to the UI thread.
				ConnectHelper.sendMessage(new MAMsg0x0000005F(PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText()), 
						code, 9999) {
					
					@Override
					public boolean onCallbackByMsg(MessageBag backBag) {
						mActivity.closeProgressDialog();
						try {
							if (backBag.isError()) {
								mActivity.showToastDialog("验证验证码失败，%s！", backBag.getResultDescribe());
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										cancelListenerCode();
									}
								});
							} else {
								// Success needs both a reply without error and result code 0; any
								// other result code is treated as a wrong code and ends the
								// countdown.
								if (backBag.getResultCode() == 0) {
									mActivity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// The edited fields, not the recognised ones, are
											// saved into mInfo before the next dialog reads them.
											mInfo.Name = mEdtName.getText().toString();
											//去掉无效的空字符，并将所有英文转为大写
											mInfo.setIdNo(IdCardNoHelper.parseIdCardNoToUpperCase(mEdtIdCardNo.getText()));
											mInfo.Address = mEdtAddress.getText().toString();
											mInfo.setNotifyPhoneNo(PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText()));
											mNextDialog.show();
										}
									});
								} else {
									mActivity.showToastDialog("验证码输入错误，请重新输入验证码！");
									mActivity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											cancelListenerCode();
										}
									});
								}
							}
						} catch (Exception e) {
							L.e(TAG, e);
						}
						return true;
					}
				});
			} else {
				// Without the code layout the same fields are saved and the next dialog opens
				// directly, with no server check.
				mInfo.Name = mEdtName.getText().toString();
				mInfo.setIdNo(IdCardNoHelper.parseIdCardNoToUpperCase(mEdtIdCardNo.getText()));
				mInfo.Address = mEdtAddress.getText().toString();
				mInfo.setNotifyPhoneNo(PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText()));
				mNextDialog.show();
			}
		}
	}
}
