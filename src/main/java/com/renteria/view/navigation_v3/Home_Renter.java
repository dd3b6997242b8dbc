/*
 * Builds the renter's home page, which shows the door keys, an unread-application badge, and
 * weather and horoscope panels. Door items cached in shared data are drawn first, and
 * UsableDoorsHelper then refreshes them from the server through mDoorListener. The city list,
 * weather and sign data are downloaded on AsyncTask background threads to files under the "data"
 * folder. The UI then reads those files again on the main thread in onPostExecute. Worker
 * callbacks never touch views directly: they post WHAT_* codes to mMsgHandler, and onHandleMessage
 * applies them. Opening a door sends a device message, then schedules the result animation,
 * vibration and page unlock on fixed delays.
 */
package com.renteria.view.navigation_v3;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.expand.util.SDCardUtils;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000002;
import com.renteria.customview.DoorView;
import com.renteria.unit.DoorItem;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.unit.TextFileReader;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.build.DoorLayout;
import com.renteria.view.build.UsableDoorsHelper;
import com.renteria.view.build_v3.DoorAdapter;
import com.renteria.view.card_v2.BindCardFromRenter;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.common.OkButtonDialog;
import com.renteria.view.common.ValueText;
import com.renteria.view.common.ValueTextAdapter;
import com.renteria.view.navigation_v2.ApplyManageDialog;
import com.renteria.view.navigation_v2.CheckInApplyHelper;
import com.renteria.view.user.ConstellationDialog;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Home_Renter extends NavigationPageView {
	/**
	 * Message codes handled in onHandleMessage. Codes 5 and 6 are not used here, and any code not
	 * matched here is still passed on to super.onHandleMessage.
	 */
	private static final int WHAT_OPEN_DOOR_SUCCESS = 1;
	private static final int WHAT_OPEN_DOOR_FAILURE = 2;
	private static final int WHAT_OPEN_DOOR_END = 3;
	private static final int WHAT_LOAD_DATA_END = 4;
	private static final int WHAT_LOAD_NOTIFIES = 7;
	private static final int WHAT_SHOW_NOTIFY_TIP = 8;
	private static final int WHAT_HIDE_NOTIFY_TIP = 9;
	private static final int WHAT_RELOAD_CITY = 10;

	// 开门提示音音量
	private static final float BEEP_VOLUME = 0.1f;
	/**
	 * The remote config host and the three files fetched from it. The weather path is a folder,
	 * and loadWeather appends the city code plus ".txt" to it.
	 */
	private static final String OSS_PATH = "http://config-cloud.oss-cn-shenzhen.aliyuncs.com";
	private static final String OSS_SIGN_PATH = String.format("%s/ConstellationInfo/new.txt", OSS_PATH);
	private static final String OSS_CITY_PATH = String.format("%s/WeatherInfo/CityList.txt", OSS_PATH);
	private static final String OSS_WEATHER_PATH = String.format("%s/WeatherInfo/new/", OSS_PATH);
	/**
	 * Local cache file names, each resolved by SDCardUtils.formatFilePath under the "data" folder.
	 * The download methods write these files and the load...ByLocalFile methods read them.
	 */
	private static final String SIGN_FILE = "sign.txt";
	private static final String CITY_FILE = "cityList.txt";
	private static final String WEATHER_FILE = "weather.txt";
	private Vibrator mVibrator;
	/**
	 * Vibrator pattern of alternating wait and vibrate durations in ms: wait 100, buzz 200, wait
	 * 100, buzz 200. Played once, because repeat is -1.
	 */
	private long[] mSuccessPattern = { 100, 200, 100, 200 };
	/**
	 * Failure pattern: wait 200 ms, then one long 1000 ms buzz.
	 */
	private long[] mFailurePattern = { 200, 1000 };
	private MediaPlayer mediaPlayer;
	/**
	 * Last line of the sign file whose "name" matched the user's constellation. It stays null when
	 * nothing matched, and showSignToUi then shows defaults.
	 */
	private JSONObject curConstellation;

	/**
	 * All cross-thread UI work goes through this handler, which dispatches to onHandleMessage.
	 */
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	/**
	 * Receives the pending-application count. It shows or hides the badge, then reschedules
	 * WHAT_LOAD_NOTIFIES after the configured interval, so the page keeps polling until dismiss
	 * removes the pending message.
	 */
	private CheckInApplyHelper.IApplyCount mApplyCount = new CheckInApplyHelper.IApplyCount() {
		@Override
		public void onCallback(int applyCount) {
			if (applyCount > 0)
				mMsgHandler.sendMessage(WHAT_SHOW_NOTIFY_TIP, applyCount);
			else
				mMsgHandler.sendMessage(WHAT_HIDE_NOTIFY_TIP);

			mMsgHandler.sendMessageDelayed(WHAT_LOAD_NOTIFIES, MetaDataHelper.getNRInterval());
		}
	};

	/**
	 * Click handler shared by the message button, both bind-card views, the city panel and the
	 * constellation panel. Each is logged with saveUseLog before dispatch, and any exception is
	 * logged instead of thrown.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {

		@Override
		public void onOneClick(View v) {
			Home_Renter.this.saveUseLog("Click", v);
			try {
				switch (v.getId()) {
				case R.id.btnMessage:
					new ApplyManageDialog(mActivity) {
						@Override
						protected void onDismissed(int resultCode, IntentData resultData) {
							super.onDismissed(resultCode, resultData);
							// Re-queries the application count right away after the manage dialog
							// closes, rather than waiting for the next poll.
							mMsgHandler.sendMessage(WHAT_LOAD_NOTIFIES);
						}
					}.show();
					break;
				case R.id.btnBindCard:
				case R.id.txvBindCard:
					new BindCardFromRenter(mActivity) {
						@Override
						protected void onDismissed(int resultCode, IntentData resultData) {
							super.onDismissed(resultCode, resultData);
							// Only a -1 result triggers a reload. The progress dialog stays up
							// until the door list arrives through mDoorListener.onReset.
							if (resultCode == -1) {
								mActivity.showProgressDialog("正在加载钥匙...");
								mDoorsHelper.reload();
							}
						}
					}.show();
					break;
				case R.id.layoutCity:
					new MenuFullScreenDialog(mActivity, true) {
						@Override
						protected void onDismissed(int resultCode, IntentData resultData) {
							super.onDismissed(resultCode, resultData);
							if (resultCode == -1) {
								// The chosen item is stored as the city code. If it carries no
								// value, the fixed default code is used, and the weather is
								// fetched again for it.
								String cityCode = ((ValueText) resultData.getExtras()).getValue("CN101280601");
								LoginHelper.setCityCode(cityCode);
								loadWeather();
							}
						}
					}.setAdapter(mCityAdapter).setTitle("选择城市").show();
					break;
				case R.id.layoutConstellation:
					String filePath = SDCardUtils.formatFilePath(mActivity, "data", SIGN_FILE);
					File signFile = new File(filePath);
					// The dialog needs the downloaded sign file, so until loadSign has written it
					// the user just gets a "still loading" toast.
					if (!signFile.exists()) {
						mActivity.showToastDialog("星座列表正在加载中，请稍后再试！");
					} else {
						ConstellationDialog dialog = new ConstellationDialog(mActivity, signFile) {
							@Override
							protected void onDismissed(int resultCode, IntentData resultData) {
								super.onDismissed(resultCode, resultData);
								if (resultCode == -1) {
									try {
										// The dialog may have changed the stored constellation, so
										// the cached file is searched again for the new sign.
										loadSignByLocalFile();
									} catch (Exception e) {
										L.e("Home_Renter.refreshSign", e);
									}
								}
							}
						};
						try {
							dialog.setBackgroundResource(R.drawable.ic_bg_constellation);
						} catch (Exception e) {
							L.e("BindCardFromRenter.setBackground", e);
						}
						dialog.show();
					}
				}
			} catch (Exception e) {
				L.e("Home_Renter.onClick", e);
			}
		}

	};

	/**
	 * Callbacks from UsableDoorsHelper. They may arrive off the UI thread, so the door list is
	 * handed over through mMsgHandler rather than bound here.
	 */
	private UsableDoorsHelper.IDoorInfoChangedListener mDoorListener = new UsableDoorsHelper.IDoorInfoChangedListener() {

		@Override
		public void onReset(Collection<DoorItem> doors) {
			mMsgHandler.sendMessage(WHAT_LOAD_DATA_END, doors);
		}

		@Override
		public void onStateChanged(DoorItem... doors) {
			String[] keys = new String[doors.length];
			for (int i = 0; i < doors.length; i++)
				keys[i] = doors[i].base64Key();

		}

		@Override
		public void onError(String error) {
			// No error toast once the page has been dismissed.
			if (!isDismiss())
				mActivity.showToastDialog("刷新门列表失败，%s！", error);
		}
	};

	/**
	 * Tap handler for a door. isOpenDoor chooses between trying to open it and showing its daily
	 * usage count.
	 */
	private DoorAdapter.OnItemClickListener mDoorClick = new DoorAdapter.OnItemClickListener() {

		@Override
		public void onClick(final DoorView doorView, boolean isOpenDoor) {
			if (isOpenDoor) {
				// A door that is already opening ignores further taps.
				if (!doorView.isBusying()) {
					// A remaining count of 0 blocks the attempt locally, without contacting the
					// server.
					if (doorView.getRemainderCount() == 0)
						mActivity.showToastDialog("您的手机开门次数已用完，请明天再试！");
					else if (ShareDataHelper.getOpenDoorConfirm(mActivity, LoginHelper.getPhoneNo())) {
						new QuestionDialog(mActivity, "开门确认", String.format("亲，确认要打开【%s】吗？", doorView.getDoorName()),
								new QuestionDialog.ButtonStyle("开门", "取消")) {
							@Override
							protected void onDismissed(int resultCode, IntentData resultData) {
								super.onDismissed(resultCode, resultData);
								if (resultCode == -1) {
									try {
										openDoor(doorView);
									} catch (Exception e) {
										L.e(getLogTag("openDoor"), e);
									}
								}
							}
						}.show();
					} else
						openDoor(doorView);
				}
			} else {
				// Fills in the daily total and the remaining count, e.g. total 5 with 2 left reads
				// as 5 per day, 2 remaining.
				String describe = String.format("每个门每天只能使用手机开门%d次，当前门还剩余%d次！", doorView.getTotalCount(), doorView.getRemainderCount());
				new OkButtonDialog(mActivity, "开门次数", describe, "我知道了").show();
			}
		}
	};

	private ImageView mBtnMessage;

	private ImageView imgTodayWeather;

	private ImageView imgTomorrowWeather;

	private TextView txvTodayWeather;

	private TextView txvTip;

	private TextView txvCity;

	private TextView txvTodayTemp;

	private TextView txvTomorrowWeather;

	private TextView txvTomorrowTemp;

	private TextView txvTodayUmbrella;

	private TextView txvTodayClothes;

	private TextView mTxvMsgCount;

	private TextView mTxvSignName;

	private TextView mTxvSignLuck;

	private RatingBar mRtbLuck;

	private DoorLayout mDoorsView;

	private View mLayoutNoData;

	private DoorAdapter mDoorsAdapter;

	private UsableDoorsHelper mDoorsHelper;

	private ValueTextAdapter mCityAdapter;

	/**
	 * Looks up all views, wires the click listeners and creates the door adapter and helper.
	 * Nothing is loaded here; loading starts in show().
	 */
	public Home_Renter(BaseActivity activity) {
		super(activity, R.layout.v3_page_home_renter, R.layout.button_navigation_home);

		mBtnMessage = (ImageView) findViewById(R.id.btnMessage);
		mTxvMsgCount = (TextView) findViewById(R.id.txvMsgCount);
		mTxvSignName = (TextView) findViewById(R.id.txvSignName);
		mTxvSignLuck = (TextView) findViewById(R.id.txvSignLuck);
		mRtbLuck = (RatingBar) findViewById(R.id.rtbLuck);
		mLayoutNoData = findViewById(R.id.layoutNoData);
		View btnBindCard = findViewById(R.id.btnBindCard);
		View txvBindCard = findViewById(R.id.txvBindCard);
		mDoorsView = (DoorLayout) findViewById(R.id.vpgOpenDoor);
		View layoutCity = findViewById(R.id.layoutCity);
		imgTodayWeather = (ImageView) findViewById(R.id.imgTodayWeather);
		imgTomorrowWeather = (ImageView) findViewById(R.id.imgTomorrowWeather);
		txvTodayWeather = (TextView) findViewById(R.id.txvTodayWeather);
		txvTip = (TextView) findViewById(R.id.txvTip);
		txvCity = (TextView) findViewById(R.id.txvCity);
		txvTodayTemp = (TextView) findViewById(R.id.txvTodayTemp);
		txvTomorrowWeather = (TextView) findViewById(R.id.txvTomorrowWeather);
		txvTomorrowTemp = (TextView) findViewById(R.id.txvTomorrowTemp);
		txvTodayUmbrella = (TextView) findViewById(R.id.txvTodayUmbrella);
		txvTodayClothes = (TextView) findViewById(R.id.txvTodayClothes);
		View layoutConstellation = findViewById(R.id.layoutConstellation);
		View btnMessage= findViewById(R.id.btnMessage);

		// The rating bar is display only: it shows the sign's "composite" score and cannot be
		// changed by touch.
		mRtbLuck.setEnabled(false);

		btnMessage.setOnClickListener(mOnClick);
		btnBindCard.setOnClickListener(mOnClick);
		txvBindCard.setOnClickListener(mOnClick);
		layoutConstellation.setOnClickListener(mOnClick);
		layoutCity.setOnClickListener(mOnClick);

		// When the city list asks to reload, the request goes through the handler, which downloads
		// the list again in the background.
		mCityAdapter = new ValueTextAdapter(mActivity) {

			@Override
			public void reload() {
				mMsgHandler.sendMessage(WHAT_RELOAD_CITY);
			}
		};

		mDoorsAdapter = new DoorAdapter(mActivity);
		mDoorsAdapter.setDoorClickListener(mDoorClick);
		mDoorsView.setAdapter(mDoorsAdapter);
		// The helper reports door list results and errors back through mDoorListener.
		mDoorsHelper = new UsableDoorsHelper(mActivity, mDoorListener);
		mVibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public CharSequence getTitle() {
		return mActivity.getString(R.string.main_entrance_guard);
	}

	/**
	 * Loads everything the page shows, in a set order: cached doors, the notification poll, a
	 * server door refresh, cached weather and sign, then the network refreshes. The city list must
	 * be loaded before loadWeather, because loadWeather may look up a located city name in
	 * mCityAdapter.
	 */
	@Override
	public void show() {
		super.show();
		mTxvSignLuck.requestFocus();

		try {
			// Cached doors appear at once. If reading or binding them throws, that user's cached
			// data is cleared, so the next server reload can write a fresh copy.
			List<DoorItem> bufDoorItems = ShareDataHelper.readBufferDoorItem(mActivity, LoginHelper.getPhoneNo());
			reloadDoorAdapter(bufDoorItems);
		} catch (Exception e) {
			ShareDataHelper.clearCollect(mActivity, LoginHelper.getPhoneNo());
		}

		mMsgHandler.sendMessage(WHAT_LOAD_NOTIFIES);

		// The progress dialog is shown only when no cached doors are on screen, so a refresh over
		// cached keys runs silently.
		if (mDoorsHelper.canReload() && ConnectHelper.isLogin()) {
			if (mDoorsAdapter.getCount() == 0)
				mActivity.showProgressDialog("正在加载钥匙...");
			mDoorsHelper.reload();
		}

		try {
			loadWeatherByLocalFile();
			loadSignByLocalFile();
		} catch (Exception e) {
			L.e("Home_Renter.loadLocalWeather", e);
		}
		
		// Uses the cached city list if present. If not, it downloads the list first, then reloads
		// it and fetches the weather on the UI thread.
		if(loadCityFromLocalFile()){
			loadWeather();
		}
		else{
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					
					loadCityFromServer();
					return null;
				}

				protected void onPostExecute(Void result) {
					loadCityFromLocalFile();
					loadWeather();
				};
			}.execute();
		}
		
		// The sign file is downloaded again on every show, and the panel is redrawn when the
		// download finishes.
		loadSign();
	}

	/**
	 * Cleanup runs only if the base class actually marked the page dismissed. It stops the
	 * notification poll, empties the door views and adapter, and releases the sound player.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if (mIsDismiss) {
			mMsgHandler.removeMessages(WHAT_LOAD_NOTIFIES);
			mDoorsView.removeAllViews();
			mDoorsAdapter.clear();
			stopOpenDoorMp3();
		}
	}

	/**
	 * Runs on the handler's thread, and every view change posted from callbacks and delayed timers
	 * happens here. An exception in any case is logged with its message code.
	 */
	@Override
	protected void onHandleMessage(Message msg) {
		try {
			switch (msg.what) {
			case WHAT_RELOAD_CITY:
				try {
					// The list is downloaded off the UI thread. The adapter is filled and refreshed
					// and the dialog closed only in onPostExecute.
					mActivity.showProgressDialog("正在加载城市列表...");
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							
							loadCityFromServer();
							return null;
						}

						protected void onPostExecute(Void result) {
							loadCityFromLocalFile();
							mCityAdapter.notifyDataSetChanged();
							mActivity.closeProgressDialog();
						};
					}.execute();
				} catch (Exception e) {
					mActivity.closeProgressDialog();
					L.e("Home_Renter.reloadCity", e);
				}
				break;
			case WHAT_SHOW_NOTIFY_TIP:
				// msg.obj carries the count boxed by mApplyCount, which posts this only when the
				// count is above zero.
				int count = (Integer) msg.obj;
				mTxvMsgCount.setText(String.valueOf(count));
				mTxvMsgCount.setVisibility(View.VISIBLE);
				mBtnMessage.setImageResource(R.drawable.ic_message_new);
				break;
			case WHAT_HIDE_NOTIFY_TIP:
				mTxvMsgCount.setVisibility(View.GONE);
				mBtnMessage.setImageResource(R.drawable.ic_message_none);
				break;
			case WHAT_OPEN_DOOR_SUCCESS:
				DoorView doorSuccess = (DoorView) msg.obj;
				doorSuccess.showOpenSuccessAnimation();
				break;
			case WHAT_OPEN_DOOR_FAILURE:
				DoorView doorFailure = (DoorView) msg.obj;
				doorFailure.showOpenFailureAnimation();
				break;
			// Final step of an open attempt. It undoes what openDoor locked (scrolling and the
			// mask), then stops any running vibration.
			case WHAT_OPEN_DOOR_END:
				mDoorsView.setCanScroll(true);
				mActivity.hideMark();
				if (mVibrator.hasVibrator())
					mVibrator.cancel();

				// msg.obj is the error text. Empty or null means success and gets the short double
				// buzz; anything else shows a toast and gets the long buzz.
				if (!isDismiss()) {
					String error = (String) msg.obj;
					if (!TextUtils.isEmpty(error)) {
						mActivity.showToastDialog(error);
						mVibrator.vibrate(mFailurePattern, -1);
					} else
						mVibrator.vibrate(mSuccessPattern, -1);
				}
				break;
			case WHAT_LOAD_DATA_END:
				@SuppressWarnings("unchecked")
				Collection<DoorItem> doors = (Collection<DoorItem>) msg.obj;
				// The "door list updated" toast appears only when the set of door codes actually
				// changed.
				if (reloadDoorAdapter(doors) && !isDismiss())
					mActivity.showToastDialog("门列表已更新");
			// The case above has no break, so a finished door reload also falls through into this
			// application-count query.
			case WHAT_LOAD_NOTIFIES:
				CheckInApplyHelper.existApply(ConnectHelper.getPhoneNo(), mApplyCount);
				break;
			}
			super.onHandleMessage(msg);
		} catch (Exception e) {
			L.e("Home_Renter.message[" + msg.what + "]", e);
		}
	}

	/**
	 * Rebuilds the adapter from doors and swaps between the no-data layout and the door pager. It
	 * returns true when the adapter's combined door code differs from before, so an identical list
	 * reports no change.
	 */
	private boolean reloadDoorAdapter(Collection<DoorItem> doors) {
		boolean change = false;
		String oldCode = mDoorsAdapter.getAllDoorCode();
		mDoorsAdapter.clear();
		for (DoorItem item : doors) {
			mDoorsAdapter.add(item, 0);
		}

		if (mDoorsAdapter.getCount() <= 0) {
			mLayoutNoData.setVisibility(View.VISIBLE);
			mDoorsView.setVisibility(View.GONE);
		} else {
			mLayoutNoData.setVisibility(View.GONE);
			mDoorsView.setVisibility(View.VISIBLE);
		}
		mDoorsAdapter.notifyDataSetChanged();
		// Compares the combined codes taken before clear() and after the refill. A list holding
		// the same doors in the same order therefore returns false.
		change = !oldCode.equals(mDoorsAdapter.getAllDoorCode());
		return change;
	}

	/**
	 * Locks the page first (mask, no scrolling, opening animation, sound), then sends the open
	 * request. Everything the reply triggers is posted to the handler, so the views are only
	 * touched on its thread.
	 */
	private void openDoor(final DoorView doorView) {
		mActivity.showMark();
		mDoorsView.setCanScroll(false);
		doorView.showOpeningAnimation();
		playOpenDoorMp3();

		final long curTime = System.currentTimeMillis();
		ConnectHelper.sendMessage(new MAMsg0x00000002(doorView.getServerId(), doorView.getDoorId()) {

			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				// Aims to show the result 1500 ms after the tap. For example, a reply after 400 ms
				// gives delayed = 1100, so the result animation comes at 1100 ms and the unlock at
				// 2600 ms from the reply.
				long delayed = 1500 - (System.currentTimeMillis() - curTime);
				String error = null;
				if (backBag.isError()) {
					error = backBag.getResultDescribe(doorView.getServerId());
					mMsgHandler.sendMessageDelayed(WHAT_OPEN_DOOR_FAILURE, doorView, delayed);
				} else {
					// Value 1 of the reply is the remaining open count. It updates the view and is
					// also written into the cached door list, so the next show() starts with the
					// new count.
					int remainCount = (Integer) backBag.getValue(1);
					doorView.setRemainderCountByDelayed(remainCount);
					try {
						List<DoorItem> bufDoorItems = ShareDataHelper.readBufferDoorItem(mActivity, LoginHelper.getPhoneNo());
						for (DoorItem doorItem : bufDoorItems) {
							if (doorItem.getServerId().equals(doorView.getServerId())
									&& doorItem.getId() == doorView.getDoorId())
								doorItem.setOpenCountRest(remainCount);
						}
						ShareDataHelper.saveBufferDoorItem(mActivity, LoginHelper.getPhoneNo(), bufDoorItems);
					} catch (Exception e) {
						L.e("openDoor.saveRemainCount", e);
					}

					mMsgHandler.sendMessageDelayed(WHAT_OPEN_DOOR_SUCCESS, doorView, delayed);
				}

				// Unlock, vibration and any error toast come 1500 ms after the success or failure
				// animation, giving it time to play.
				mMsgHandler.sendMessageDelayed(WHAT_OPEN_DOOR_END, error, 1500 + delayed);
				return true;
			}
		});
	}

	/**
	 * Gets a city name by looking up the login helper's internet IP with a public geolocation
	 * service, in Chinese. It blocks on the network, so it is only called from loadWeather's
	 * background task.
	 */
	private String locateCityName() {
		String city = "深圳";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			String urlStr = String.format("http://ip-api.com/json/%s?lang=zh-CN", LoginHelper.getInternetIp());
			HttpGet request = new HttpGet(urlStr);
			HttpResponse response;

			response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String jsonResult = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(jsonResult);
				if (jsonObj.has("city"))
					city = jsonObj.getString("city");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Drops a trailing "市" so the name can match the city list, e.g. "深圳市" becomes "深圳". The
		// fallback "深圳" is used when the request fails or has no "city" field.
		if (city.endsWith("市"))
			city = city.substring(0, city.length() - 1);
		return city;
	} 
	/**
	 * Blocking download of the city list into the local cache. It is called only from
	 * doInBackground, and failures are logged, leaving any older file in place.
	 */
	private void loadCityFromServer() {
		try {
			String cityPath = SDCardUtils.formatFilePath(mActivity, "data", CITY_FILE);
			URL url = new URL(OSS_CITY_PATH);
			HttpHelper.download(url, cityPath); // 获取城市列表
		} catch (Exception e) {
			L.e("Home_Renter.loadCityFromServer", e);
		}
	}

	/**
	 * Downloads the sign file in the background, then parses it and refreshes the panel on the UI
	 * thread. A failed download still refreshes the panel from whatever file is already there.
	 */
	private void loadSign() {
		try {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					
					try {
						String signPath = SDCardUtils.formatFilePath(mActivity, "data", SIGN_FILE);
						URL url = new URL(OSS_SIGN_PATH);
						HttpHelper.download(url, signPath);	//获取星座
					} catch (Exception e) {
						L.e("Home_Renter.getSign", e);
					}
					return null;
				}

				protected void onPostExecute(Void result) {
					loadSignByLocalFile();
				};

			}.execute();

		} catch (Exception e) {
			L.e("Home_Renter.loadWeather", e);
		}
	}

	/**
	 * Downloads the weather file for the stored city code in the background, then redraws the
	 * panel from the file on the UI thread.
	 */
	private void loadWeather() {
		try {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					
					try {
						String weatherPath = SDCardUtils.formatFilePath(mActivity, "data", WEATHER_FILE);
						String cityCode = LoginHelper.getCityCode();
						// With no stored code, the city is located by IP and matched by name in
						// the city adapter. An unmatched name falls back to the fixed default
						// code, which is then saved so later loads skip the lookup.
						if (TextUtils.isEmpty(cityCode)) {
							String cityName = locateCityName();
							cityCode = mCityAdapter.findValue(cityName, "CN101280601");
							LoginHelper.setCityCode(cityCode);
						}

						URL url = new URL(OSS_WEATHER_PATH + cityCode + ".txt");
						HttpHelper.download(url, weatherPath);
					} catch (Exception e) {
						L.e("Home_Renter.getWeather", e);
					}
					return null;
				}

				protected void onPostExecute(Void result) {
					loadWeatherByLocalFile();
				};

			}.execute();
		} catch (Exception e) {
			L.e("Home_Renter.loadWeather", e);
		}
	}

	/**
	 * Fills mCityAdapter from the cached file, which holds one JSON object per line with
	 * "city_code" and "name_ch". It returns false when the file is missing or parsing throws, and
	 * the file is deleted in the second case.
	 */
	private boolean loadCityFromLocalFile() {
		File cityFile = null;
		TextFileReader cityRd = null;
		boolean loadWin = true;
		try {
			String cityPath = SDCardUtils.formatFilePath(mActivity, "data", CITY_FILE);
			cityFile = new File(cityPath);
			// Returns before clear(), so a missing file leaves whatever the adapter already held.
			if(!cityFile.exists()){
				return false;
			}

			cityRd = new TextFileReader(cityFile);
			mCityAdapter.clear();
			while (true) {
				String line = cityRd.readLine();
				if (line == null)
					break;

				JSONObject jsonItem = new JSONObject(line);
				String code = jsonItem.optString("city_code");
				String name = jsonItem.optString("name_ch");
				if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(name))
					mCityAdapter.add(new ValueText(code, name));
			}

			// A file with no usable entries is deleted so the next show() downloads it again. The
			// method still returns true, and callers then fetch the weather.
			if (mCityAdapter.getCount() == 0)
				cityFile.delete();
		} catch (Exception e) {
			L.e("Home_Renter.loadCityAndWeatherByLocalFile", e);
			if (cityFile != null)
				cityFile.delete();
			loadWin = false;
		}

		if (cityRd != null)
			cityRd.close();
		return loadWin;
	}

	private void loadWeatherByLocalFile() {
		TextFileReader weatherRd = null;
		JSONObject jsonItem = null;
		try {

			String filePath = SDCardUtils.formatFilePath(mActivity, "data", WEATHER_FILE);
			File weatherFile = new File(filePath);
			if (weatherFile.exists()) {
				weatherRd = new TextFileReader(weatherFile);
				// Only the first line is read; the weather file holds one JSON object.
				String line = weatherRd.readLine();
				if (line != null)
					jsonItem = new JSONObject(line);
			}
		} catch (Exception e) {
			L.e("Home_Renter.loadWeatherByLocalFile", e);
		}
		if (weatherRd != null)
			weatherRd.close();

		showWeatherToUi(jsonItem);
	}

	/**
	 * Finds the stored constellation in the cached sign file, one JSON object per line. If more
	 * than one line matches, the last one wins.
	 */
	private void loadSignByLocalFile() {
		TextFileReader signRd = null;
		try {
			String filePath = SDCardUtils.formatFilePath(mActivity, "data", SIGN_FILE);
			File signFile = new File(filePath);
			if (signFile.exists()) {
				String signName = LoginHelper.getConstellation();
				// The reset happens only when the file exists. A missing file keeps the previous
				// match, and the panel is redrawn with it.
				this.curConstellation = null;
				signRd = new TextFileReader(new File(filePath));
				while (true) {
					String line = signRd.readLine();
					if (line == null)
						break;

					JSONObject jsonItem = new JSONObject(line);

					if (signName.equals(jsonItem.optString("name"))){
						this.curConstellation = jsonItem;
					}
				}
			}
		} catch (Exception e) {
			L.e("Home_Renter.loadSignByLocalFile", e);
		}
		if (signRd != null)
			signRd.close();

		// Redraws the panel even when no line matched, which shows the name with an empty
		// description and zero stars.
		showSignToUi();
	}

	/**
	 * Fills the weather panel from the parsed JSON. A null item leaves dash placeholders, a
	 * weather id of 100 and the current date.
	 */
	private void showWeatherToUi(JSONObject jsonItem) {
		String location = "--------";
		String todayTempMax = "----";
		String todayTempMin = "----";
		String tomorrowTempMax = "----";
		String tomorrowTempMin = "----";
		int todayUmbrella = 0;
		String todayClothes = "";
		int todayWeatherId = 100;
		int tomorrowWeatherId = 100;
		Date curDate = new Date();

		if (jsonItem != null) {
			try {
				SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String date = jsonItem.optString("date", dateFmt.format(new Date()));

				location = jsonItem.optString("city_name_ch", "--------");
				todayTempMax = jsonItem.optString("today_max", "----");
				todayTempMin = jsonItem.optString("today_min", "----");
				tomorrowTempMax = jsonItem.optString("tomorrow_max", "----");
				tomorrowTempMin = jsonItem.optString("tomorrow_min", "----");
				// Missing ids default to 0. Both lookup methods send 0 to their default branch, so
				// it shows the same text and image as 100.
				todayWeatherId = jsonItem.optInt("now_weather_id", 0);
				tomorrowWeatherId = jsonItem.optInt("tomorrow_weather_id", 0);
				todayClothes = jsonItem.optString("today_wear_short", "");
				todayUmbrella = jsonItem.optInt("today_pop", 0);
				// The date is parsed last, so a bad "date" value only keeps curDate at now; all
				// the fields read above it are already set.
				curDate= dateFmt.parse(date);
			} catch (Exception e) {
				L.e("Home_Renter.showWeatherToUi", e);
			}
		}
		
		// The tip shows the zero-padded month and day, then the weekday from getWeek.
		txvTip.setText(String.format("%s %s", String.format("%1$tm月%1$td日", curDate), getWeek(curDate)));
		txvCity.setText(location);
		txvTodayTemp.setText(String.format("%s/%s℃", todayTempMin, todayTempMax));
		txvTodayWeather.setText(getWeatherText(todayWeatherId));
		txvTomorrowWeather.setText(getWeatherText(tomorrowWeatherId));
		txvTomorrowTemp.setText(String.format("%s/%s℃", tomorrowTempMin, tomorrowTempMax));
		txvTodayUmbrella.setText(String.format("降雨概率：%d%%", todayUmbrella));
		txvTodayClothes.setText(todayClothes);
		imgTodayWeather.setImageResource(getWeatherImgRes(todayWeatherId));
		imgTomorrowWeather.setImageResource(getWeatherImgRes(tomorrowWeatherId));
	}

	/**
	 * Fills the sign panel. Without a matched entry it falls back to ConstellationDialog's text
	 * for the stored sign, an empty description and a rating of 0.
	 */
	private void showSignToUi() {
		String signName = LoginHelper.getConstellation();
		String name = ConstellationDialog.getSignText(signName);
		String discribtion = "";
		int composite = 0;
		if (this.curConstellation != null) {
			try {
				name = curConstellation.optString("name_CH", ConstellationDialog.getSignText(signName));
				discribtion = curConstellation.optString("discribtion", "");
				composite = curConstellation.optInt("composite", 0);
			} catch (Exception e) {
				L.e("Home_Renter.showSignToUi", e);
			}
		}

		mTxvSignName.setText(String.format("%s运势：", name));
		mTxvSignLuck.setText(discribtion);
		mRtbLuck.setRating(composite);
	}

	/**
	 * Returns "星期" plus the Chinese weekday name, using "天" for Sunday. If setTime throws, the
	 * calendar keeps the current time.
	 */
	private String getWeek(Date date) {
		String Week = "星期";
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(date);
		} catch (Exception e) {
			L.e("Home_Renter.getWeek", e);
		}

		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			Week += "天";
			break;
		case Calendar.MONDAY:
			Week += "一";
			break;
		case Calendar.TUESDAY:
			Week += "二";
			break;
		case Calendar.WEDNESDAY:
			Week += "三";
			break;
		case Calendar.THURSDAY:
			Week += "四";
			break;
		case Calendar.FRIDAY:
			Week += "五";
			break;
		case Calendar.SATURDAY:
			Week += "六";
			break;

		}
		return Week;

	}

	/**
	 * Maps a weather id to an icon, grouped the same way as getWeatherText. 200 to 213, 504 and
	 * 506 share one icon, 901 uses the blizzard icon, and 900 and any unlisted id use the 100
	 * icon.
	 */
	private int getWeatherImgRes(int weatherCode) {
		switch (weatherCode) {
		case 100: {
			return R.drawable.ic_weather_qing;
		}
		case 101:
		case 102:
		case 103: {
			return R.drawable.ic_weather_duoyun;
		}

		case 104: {
			return R.drawable.ic_weather_yin;
		}

		case 300: {
			return R.drawable.ic_weather_zhenyu;
		}
		case 301: {
			return R.drawable.ic_weather_zhenyu;
		}

		case 302:
		case 303: {
			return R.drawable.ic_weather_leizhenyu;
		}
		case 304: {
			return R.drawable.ic_weather_leizhenyubanbingbao;
		}
		case 305:
		case 309: {
			return R.drawable.ic_weather_xiaoyu;
		}

		case 306: {
			return R.drawable.ic_weather_zhongyu;
		}

		case 307: {
			return R.drawable.ic_weather_dayu;
		}
		case 308:
		case 310:
		case 311:
		case 312: {
			return R.drawable.ic_weather_baoyu;
		}
		case 313: {
			return R.drawable.ic_weather_dongyu;
		}
		case 400: {
			return R.drawable.ic_weather_xiaoxue;
		}
		case 401: {
			return R.drawable.ic_weather_zhongxue;
		}
		case 402: {
			return R.drawable.ic_weather_daxue;
		}
		case 403: {
			return R.drawable.ic_weather_baoxue;
		}

		case 404:
		case 405:
		case 406: {
			return R.drawable.ic_weather_yujiaxue;
		}
		case 407: {
			return R.drawable.ic_weather_zhenxue;
		}
		case 200:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 207:
		case 208:
		case 209:
		case 210:
		case 211:
		case 212:
		case 213: {
			return R.drawable.ic_weather_fuchen;
		}

		case 500:
		case 501: {
			return R.drawable.ic_weather_wu;
		}
		case 502: {
			return R.drawable.ic_weather_mai;
		}
		case 503: {
			return R.drawable.ic_weather_yangsha;
		}
		case 507:
		case 508: {
			return R.drawable.ic_weather_shachenbao;
		}

		case 504:
		case 506: {
			return R.drawable.ic_weather_fuchen;
		}
		case 901: {
			return R.drawable.ic_weather_baoxue;
		}
		default: {
			return R.drawable.ic_weather_qing;
		}

		}
	}

	/**
	 * Maps a weather id to its Chinese label. Unlisted ids, including 0, read as "晴", the label
	 * for 100.
	 */
	private String getWeatherText(int weatherCode) {
		switch (weatherCode) {
		case 100: {
			return "晴";
		}
		case 101:
		case 102:
		case 103: {
			return "多云";
		}
		case 104: {
			return "阴";
		}
		case 300: {
			return "阵雨";
		}
		case 301: {
			return "阵雨";
		}
		case 302:
		case 303: {
			return "雷阵雨";
		}
		case 304: {
			return "雷阵雨加冰雹";
		}
		case 305:
		case 309: {
			return "小雨";
		}
		case 306: {
			return "中雨";
		}
		case 307: {
			return "大雨";
		}
		case 308:
		case 310:
		case 311:
		case 312: {
			return "暴雨";
		}
		case 313: {
			return "冻雨";
		}
		case 400: {
			return "小雪";
		}
		case 401: {
			return "中雪";
		}
		case 402: {
			return "大雪";
		}
		case 403: {
			return "暴雪";
		}
		case 404:
		case 405:
		case 406: {
			return "雨夹雪";
		}
		case 407: {
			return "阵雪";
		}
		case 500:
		case 501: {
			return "雾";
		}
		case 502: {
			return "霾";
		}
		case 503: {
			return "扬沙";
		}
		case 507:
		case 508: {
			return "沙尘暴";
		}
		case 504:
		case 506: {
			return "浮尘";
		}
		// These two ids have labels here, but getWeatherImgRes has no case for 900.
		case 900: {
			return "热";
		}
		case 901: {
			return "冷";
		}
		case 200:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 207:
		case 208:
		case 209:
		case 210:
		case 211:
		case 212:
		case 213: {
			return "风";
		}
		default:
			return "晴";
		}

	}

	/** 播放开门的Mp3 */
	private void playOpenDoorMp3() {
		// Releases any earlier player first, so each open attempt builds a new player and the
		// sound restarts from the beginning.
		stopOpenDoorMp3();
		try {
			if (mediaPlayer == null) {
				// Makes the hardware volume keys control the music stream that the beep plays on.
				mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				mediaPlayer = MediaPlayer.create(getContext(), R.raw.open_door);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});

				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Frees the player once the sound ends, so a finished player is never
						// kept. stopOpenDoorMp3 covers the case where the page closes before the
						// sound ends.
						mediaPlayer.release();
						mediaPlayer = null;
					}
				});
			}
			// MediaPlayer.create returns the player already prepared, so it starts at once.
			mediaPlayer.start();
		} catch (Exception e) {
			L.e("DoorItemView.playError", e);
		}
	}

	/** 停止开门的Mp3 */
	private void stopOpenDoorMp3() {
		// Stops playback only if it is still running, then releases the player and clears the
		// field, so the next play builds a fresh one.
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			L.e("DoorItemView.stopError", e);
		}
	}

}
