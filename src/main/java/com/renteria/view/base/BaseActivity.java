/*
 * Base activity that wraps the screen's content in a layered frame: the content itself, a dialog
 * layer, a toast layer and a transparent touch-watching layer on top, all under a network-state
 * tip bar and beneath a full-screen advert page. Views added through addContentView or
 * addToastView live in those layers, BaseDialog children get pause and resume calls, and
 * onDialogKeyDown offers key presses to them. A connectivity receiver keeps mIsConnectedNet
 * current, tears down ConnectHelper on loss and notifies listeners, one of which refreshes the tip
 * bar through mHandler. Progress and toast dialogs can be requested from any thread; off the main
 * thread the request is posted to mHandler or run on the UI thread. attachBaseContext builds the
 * layers and advert views, so they exist before onCreate and setContentView use them.
 */
package com.renteria.view.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.expand.util.IntentData;
import com.expand.util.NetUtils;
import com.expand.util.SDCardUtils;
import com.expand.util.T;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.unit.UseLogHelper;
import com.renteria.unit.VersionHelper;
import com.renteria.view.common.ToastDialog;
import com.renteria.view.common.WaitingDialog;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
    /** 显示进度条框 */
    private static final int WHAT_SHOW_PROGRESS_DIALOG = -1;
    /** 结束进度条框 */
    private static final int WHAT_CLOSE_PROGRESS_DIALOG = -2;
    /** 通知刷新断网提示 */
    private static final int WHAT_REFRESH_NET_STATE_TIP = -3;
    /** 自动关闭广告页面 */
    private static final int WHAT_AUTO_CLOSE_ADVERT = -4;

    /**
     * Built when the activity is constructed, registered in onCreate and unregistered in
     * onDestroy; it owns the listener list behind addNetListener and removeNetListener.
     */
    private NetworkMonitorReceiver mNetReceiver = new NetworkMonitorReceiver();
    /** 网络是否连接 */
    private boolean mIsConnectedNet = true;

    /** 网络断开提示视图 */
    private View mNetStateTip;

    /** 获取屏幕尺寸 */
    public void getRectSize(Rect outSize){
        // Only right and bottom are written, so a fresh Rect keeps left and top at 0 and width()
        // and height() give the display size in pixels.
        WindowManager manager = getWindowManager();
        Display display = manager.getDefaultDisplay();
        outSize.right = display.getWidth();
        outSize.bottom = display.getHeight();
    }

    /** 顶层承载对话框视图 */
    private ViewGroup mDlgLayer;
    /** 顶层承载吐司视图 */
    private ViewGroup mTstLayer;

    /** 广告页面 */
    protected View mAdvertisement;
    /** 关闭广告按钮 */
    private View mBtnCloseAdvert;
    /** 触摸点监视 */
    private View mTchLayer;
    /** 用户最后触摸屏幕的地点坐标 */
    private PointF mLastTouch;
    /** 获取用户最后触摸屏幕的地点坐标 */
    public Point getLastTouchPoint(){
        // Set by the touch layer on each ACTION_DOWN and ACTION_UP in that layer's own
        // coordinates; null until the first touch, and the fractions are truncated.
        return mLastTouch == null ? null : new Point((int)mLastTouch.x, (int)mLastTouch.y);
    }

    /**
     * Depth-first search over children in index order that returns the first hit; a ViewGroup is
     * never matched itself, only leaf views found beneath it, and null comes back when nothing
     * matches.
     */
    public static View findViewByXY(View view, int x, int y) {
        View targetView = null;
        if(view != null){
            if(view instanceof ViewGroup){
                ViewGroup v = (ViewGroup) view;
                for(int i = 0;i < v.getChildCount();i++){
                    targetView = findViewByXY(v.getChildAt(i),x,y);
                    if(targetView !=null){
                        break;
                    }
                }
            }else{
                targetView = getTouchTarget(view,x,y);
            }
        }
        return targetView;
    }

  private static View getTouchTarget(View view, int x, int y) {
    View targetView = null;
    // A leaf view is tested through its touchables list, and the first entry that is clickable and
    // contains the point wins.
    List<View> TouchableViews = view.getTouchables();
    for (View child : TouchableViews){
        if(isTouchPointInView(child,x,y)){
            targetView = child;
            break;
        }
    }
    return targetView;
  }

  /**
   * Screen coordinates with inclusive edges and measured size: a view whose left on screen is 100
   * and width is 50 accepts any x from 100 to 150.
   */
  private static boolean isTouchPointInView(View view, int x, int y) {
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      int left = location[0];
      int top = location[1];
      int right = left + view.getMeasuredWidth();
      int bottom = top + view.getMeasuredHeight();
      if (view.isClickable() && y >= top && y <= bottom && x >= left
            && x <= right) {
        return true;
        }
      return false;
    }

  public interface OnConnectStateListener {
    void onStateChanged(boolean isConnect);
  }

  public boolean isConnectedNet() {
    return mIsConnectedNet;
  }

  /**
   * Listeners are kept in registration order and called on the thread that delivers the broadcast.
   */
  private class NetworkMonitorReceiver extends BroadcastReceiver {
    private List<OnConnectStateListener> mConnListener = new ArrayList<OnConnectStateListener>();

    /**
     * Adding the same listener twice has no effect, and removing one that was never added is
     * ignored.
     */
    public void addListener(OnConnectStateListener listener) {
      if (!mConnListener.contains(listener))
        mConnListener.add(listener);
    }

    public void removeListener(OnConnectStateListener listener) {
      if (mConnListener.contains(listener))
        mConnListener.remove(listener);
    }

    /**
     * No active network counts as disconnected; otherwise the answer is the active network's
     * isAvailable flag.
     */
    @SuppressWarnings("deprecation")
    public boolean isConnected(Context context) {
      ConnectivityManager mConnectivityManager = (ConnectivityManager) context
              .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
      if (mNetworkInfo != null)
        return mNetworkInfo.isAvailable();
      return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean isConnectNet = isConnected(context);
      // Only a change of state does anything, so repeated broadcasts with the same state neither
      // notify listeners nor touch ConnectHelper.
      if (mIsConnectedNet != isConnectNet) {
        // On loss the pending requests are cleared with the failure message and the connection is
        // dropped before the flag changes and listeners hear of it.
        if (!isConnectNet) {
          ConnectHelper.clearWaitBag("网络故障，请检查一下网络设置");
          ConnectHelper.disConect();
        }
        mIsConnectedNet = isConnectNet;
        for (OnConnectStateListener listener : mConnListener) {
          // Each listener is guarded on its own, so one that throws is logged and the rest are
          // still called.
          try {
            listener.onStateChanged(mIsConnectedNet);
          } catch (Exception e) {
            L.e("NetworkMonitorReceiver.onReceive", e);
          }
        }
      }

    }
  }

  public void addNetListener(OnConnectStateListener listener) {
    mNetReceiver.addListener(listener);
  }

  public void removeNetListener(OnConnectStateListener listener) {
    mNetReceiver.removeListener(listener);
  }

  /**
   * Views go into the dialog layer, not straight into the window; removing first keeps a view from
   * being added twice and moves it out of the toast layer if it was there.
   */
  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    removeView(view);
    mDlgLayer.addView(view, params);
  }

  public void addToastView(View view) {
    removeView(view);
    mTstLayer.addView(view);
  }

  /**
   * The dialog layer is searched top-down first; the toast layer is searched only when nothing was
   * removed from the dialog layer.
   */
  public void removeView(View view) {
    boolean isRemove = false;
    int childCount = mDlgLayer.getChildCount();
    for (int i = childCount - 1; i >= 0; i -= 1) {
      View child = mDlgLayer.getChildAt(i);
      if (child == view) {
        mDlgLayer.removeView(child);
        isRemove = true;
      }
    }

    if (!isRemove) {
      for (int i = mTstLayer.getChildCount() - 1; i >= 0; i -= 1) {
        View child = mTstLayer.getChildAt(i);
        if (child == view) {
          mTstLayer.removeView(child);
        }
      }
    }
  }

  /**
   * Maps each request code from startActivityForResult(Intent, Runnable) to its callback; entries
   * are removed when run.
   */
  private SparseArray<Runnable> mCallbackMap = new SparseArray<Runnable>();

  /**
   * Carries the formatted text and display time from a worker thread to mHandler.
   */
  private class TimeMessage {
    public String Message;
    public int ShowTime;
  }

  /**
   * Unchecked cast to whatever subtype the caller expects; a wrong expectation fails with
   * ClassCastException at the call site.
   */
  @SuppressWarnings("unchecked")
  public <E extends BaseActivity> E getThis() {
    return (E) this;
  }

  public IntentData getIntentData() {
    Intent intent = getIntent();
    return intent != null ? IntentData.getIntentData(intent) : null;
  }

  /**
   * The layout is inflated without a parent and passed on, so all three overloads end in the
   * three-argument form.
   */
  @Override
  public void setContentView(int layoutResID) {
    View view = View.inflate(this, layoutResID, null);
    setContentView(view);
  }

  @Override
  public void setContentView(View view) {
    setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    // Z-order inside the frame is content, dialog layer, toast layer, then the touch layer on top.
    // These layers are added here, so a second call would try to add views that already have a
    // parent.
    ViewGroup contentFrame = new FrameLayout(this);
    contentFrame.addView(view, params);
    contentFrame.addView(mDlgLayer, params);
    contentFrame.addView(mTstLayer, params);
    contentFrame.addView(mTchLayer, params);

    // Zero height with weight 1 lets the content take whatever height the tip bar above it leaves.
    LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0);
    tParams.weight = 1;
    LinearLayout rtView = new LinearLayout(this);
    rtView.setOrientation(LinearLayout.VERTICAL);
    mNetStateTip = View.inflate(this, R.layout.tip_network_state, null);
    // Use logs are written only outside debug builds; any failure opening the settings screen is
    // logged rather than thrown.
    mNetStateTip.setOnClickListener(new DismissView.OnOneClick() {
      @Override
      public void onOneClick(View v) {
        try {
          if (!VersionHelper.isDebugVersion()) {
            UseLogHelper.saveUseLog("BaseActivity", "主界面", "Click", "网络设置");
          }
          showSystemSetting();
        } catch (Exception e) {
          L.e("tip_network_state.onClick", e);
        }
      }
    });
    rtView.addView(mNetStateTip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    rtView.addView(contentFrame, tParams);

    // The advert page is added after the main tree, so while visible it covers the tip bar and
    // every layer.
    super.addContentView(rtView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    super.addContentView(mAdvertisement, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Default lifetime is the configured timeout plus 2000 ms; a timeout of 30000 gives 32000 ms.
   */
  public void showProgressDialog(String messageFmt, Object... args) {
    showProgressDialog(MetaDataHelper.getTimeout() + 2000, messageFmt, args);
  }

  public void showProgressDialog(int totalTime, String messageFmt, Object... args) {
    // Off the main thread the text is formatted here and posted, and any formatting error is only
    // logged; on the main thread a formatting error propagates to the caller.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      try{
        TimeMessage waitingInfo = new TimeMessage();
        waitingInfo.Message = String.format(messageFmt, args);
        waitingInfo.ShowTime = totalTime;
        mHandler.sendMessage(WHAT_SHOW_PROGRESS_DIALOG, waitingInfo);
      }catch (Exception e){
        L.e("BaseActivity",e);
      }
    } else {
      showProgressDlg(String.format(messageFmt, args), totalTime);
    }
  }

  /**
   * Off the main thread the close is posted to mHandler; on the main thread it runs at once.
   */
  public void closeProgressDialog() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mHandler.sendMessage(WHAT_CLOSE_PROGRESS_DIALOG);
    } else {
      closeProgressDlg();
    }
  }

  /**
   * Default display time is 10000 ms.
   */
  public void showToastDialog(String toastFmt, Object... args) {
    showToastDialog(10000, toastFmt, args);
  }

  public void showToastDialog(int showTime, String toastFmt, Object... args) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      // The anonymous Runnable takes its values through init, because the formatted text is
      // computed before the Runnable is posted.
      runOnUiThread(new Runnable() {
        private CharSequence mMessage;
        private int mShowTime;

        public Runnable init(CharSequence message, int showTime) {
          mMessage = message;
          mShowTime = showTime;
          return this;
        }

        @Override
        public void run() {
          showToastDlg(mMessage, mShowTime);
        }
      }.init(String.format(toastFmt, args), showTime));
    } else {
      showToastDlg(String.format(toastFmt, args), showTime);
    }
  }

  /**
   * The key is the current time masked to 31 bits, so it is never negative; two launches in the
   * same millisecond share a key, and the later callback replaces the earlier one.
   */
  public void startActivityForResult(Intent intent, Runnable callback) {
    // 请求码须为非负数，否则不会回调 onActivityResult
    int key = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
    mCallbackMap.put(key, callback);
    super.startActivityForResult(intent, key);
  }

  public int getInteger(int resId) {
    return getResources().getInteger(resId);
  }

  public boolean getBoolean(int resId) {
    return getResources().getBoolean(resId);
  }

  /**
   * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
   */
  public void callPhone(String phoneNo) {
    Uri uri = Uri.parse(String.format("tel:%s", phoneNo));
    Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
    startActivity(callIntent);
  }

  public void showMark(){};
  public void hideMark(){};

  /**
   * Acts once: the first touch detaches this listener and nulls the field, logs seconds since the
   * advert appeared, and opens the advert link when one is set. It returns true, so the touch does
   * not reach views below.
   */
  private View.OnTouchListener mAdvertTouch = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (mAdvertTouch != null) {
        mAdvertisement.setOnTouchListener(null);
        mAdvertTouch = null;

        String diffTitle = null;
        // With the show time at 1000 and now at 8500, the logged value is "7"; it stays null when
        // no advert was shown.
        if(_advertShowTime > 0){
          diffTitle = String.valueOf((System.currentTimeMillis() - _advertShowTime)/1000);
        }
        UseLogHelper.saveUseLog("BaseActivity", "主界面", "ClickAdvert", diffTitle);
        try{
          ShareDataHelper.AdvertInfo advertInfo = ShareDataHelper.getAdvertInfo(BaseActivity.this);
          if(!TextUtils.isEmpty(advertInfo.getGotoUrl())){
            UseLogHelper.saveUseLog("BaseActivity", "主界面", "GotoAdvert", null);
            try {
              Thread.sleep(500);
            } catch (Exception e) {}
            Uri uri = Uri.parse(advertInfo.getGotoUrl());
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
          }
        }
        catch (Exception e) {}
      }
      return true;
    }
  };

  /**
   * Cancels the pending auto-close before hiding, so the handler does not log an auto-close for an
   * advert that is already gone.
   */
  private DismissView.OnOneClick mAdvertCloseClick = new DismissView.OnOneClick() {
    @Override
    protected void onOneClick(View v) {
      String diffTitle = null;
      if(_advertShowTime > 0){
        diffTitle = String.valueOf((System.currentTimeMillis() - _advertShowTime)/1000);
      }
      UseLogHelper.saveUseLog("BaseActivity", "主界面", "ClickCloseAdvert", diffTitle);

      mHandler.removeMessages(WHAT_AUTO_CLOSE_ADVERT);//取消自关闭事件
      mAdvertisement.setVisibility(View.GONE);//广告窗口不可见
    }
  };

  /**
   * resultCode and data are not passed to the callback; codes with no stored callback are ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Runnable callback = mCallbackMap.get(requestCode, null);
    if (callback != null) {
      mCallbackMap.remove(requestCode);
      callback.run();
    }
  }

  /**
   * Runs before onCreate, so the layers and advert views exist by the time onCreate and
   * setContentView touch them; the listener fields are set during construction and are therefore
   * non-null here.
   */
  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(newBase);

    // Detaches listeners from any earlier advert views before they are replaced.
    if(mAdvertisement != null) {
      mAdvertisement.setOnTouchListener(null);
      mAdvertisement = null;
    }
    if(mBtnCloseAdvert != null){
      mBtnCloseAdvert.setOnClickListener(null);
      mBtnCloseAdvert = null;
    }

    mDlgLayer = new FrameLayout(newBase);
    mTstLayer = new FrameLayout(newBase);
    mAdvertisement = View.inflate(newBase, R.layout.page_advert, null);
    mBtnCloseAdvert = mAdvertisement.findViewById(R.id.btnCloseAdvert);
    // Watches touches without taking them: the result of the empty, non-clickable frame's own
    // dispatch is returned, so events still reach the layers beneath.
    mTchLayer = new FrameLayout(newBase){
      @Override
      public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:{
            // Any touch-down dismisses the current toast dialog before the tap is recorded and
            // logged.
            if(mToastDialog != null){
              mToastDialog.dismiss();
              mToastDialog = null;
            }
            mLastTouch = new PointF(ev.getX(), ev.getY());
            saveUseLog((int)mLastTouch.x, (int)mLastTouch.y);
          }
          break;
          case MotionEvent.ACTION_UP:{
            mLastTouch = new PointF(ev.getX(), ev.getY());
            saveUseLog((int)mLastTouch.x, (int)mLastTouch.y);
          }
          break;
        }
        return super.dispatchTouchEvent(ev);
      }
    };
    mAdvertisement.setOnTouchListener(mAdvertTouch);
    mBtnCloseAdvert.setOnClickListener(mAdvertCloseClick);
  }

  /**
   * The toast layer is asked before the dialog layer, top-most child first, and the first child
   * that handles the key stops the search.
   */
  protected boolean onDialogKeyDown(int keyCode, KeyEvent event) {
    int childCount = mTstLayer.getChildCount();
    for (int i = childCount - 1; i >= 0; i--) {
      View child = mTstLayer.getChildAt(i);
      if (child.onKeyDown(keyCode, event)) {
        return true;
      }
    }

    childCount = mDlgLayer.getChildCount();
    for (int i = childCount - 1; i >= 0; i--) {
      View child = mDlgLayer.getChildAt(i);
      if (child.onKeyDown(keyCode, event)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    registerNetworkReceiver();
    // Visibility is fixed once here; tryShowAdvert in onResume loads an image only while the page
    // is still visible.
    mAdvertisement.setVisibility(LoginHelper.isShowAdvert() ? View.VISIBLE : View.GONE);
  }

  /**
   * Dialogs are told to pause from top to bottom of the dialog layer.
   */
  @Override
  protected void onPause() {
    super.onPause();
    int childCount = mDlgLayer.getChildCount();
    for (int i = childCount - 1; i >= 0; i--) {
      View child = mDlgLayer.getChildAt(i);
      if (child instanceof BaseDialog) {
        ((BaseDialog) child).onPause();
      }
    }
  }

  /**
   * Any progress dialog is closed when the activity is no longer visible.
   */
  @Override
  protected void onStop() {
    super.onStop();
    closeProgressDialog();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The flag is read directly, which updates the tip without notifying listeners or touching
    // ConnectHelper.
    mIsConnectedNet = mNetReceiver.isConnected(this);
    resetNetStateTipVisibility();

    tryShowAdvert();

    int childCount = mDlgLayer.getChildCount();
    for (int i = childCount - 1; i >= 0; i--) {
      try{
        View child = mDlgLayer.getChildAt(i);
        if (child instanceof BaseDialog) {
          BaseDialog dialog = (BaseDialog) child;
          // Each dialog's resume is guarded on its own, so one failure does not stop the rest.
          dialog.onResume();
        }
      }
      catch (Exception e){
        L.e("BaseActivity.onResume", e);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unRegisterNetworkReceiver();
    Intent intent = getIntent();
    if (intent != null)
      IntentData.removeIntentData(intent);

    // The background is cleared before the bitmap is recycled, so the view is not left holding a
    // recycled bitmap.
    if(mAdvertImage != null){
      mAdvertisement.setBackgroundDrawable(null);
      mAdvertImage.recycle();
      mAdvertImage = null;
    }
  }

  /**
   * Hook for message codes that the handler below does not handle itself.
   */
  protected void onHandleMessage(Message msg) {
  }

  /**
   * The four private codes are negative; any other code goes to the activity's onHandleMessage.
   */
  private DismissView.MessageHandler mHandler = new DismissView.MessageHandler(null) {
    @Override
    protected void onHandleMessage(Message msg) {
      if (msg == null) {
        BaseActivity.this.onHandleMessage(msg);
      } else
        switch (msg.what) {
          case WHAT_SHOW_PROGRESS_DIALOG:
            // A show message with no payload acts as a close.
            if (msg.obj == null) {
              closeProgressDlg();
            } else {
              TimeMessage waitingInfo = (TimeMessage) msg.obj;
              showProgressDlg(waitingInfo.Message, waitingInfo.ShowTime);
            }
            break;
          case WHAT_CLOSE_PROGRESS_DIALOG:
            closeProgressDlg();
            break;
          case WHAT_REFRESH_NET_STATE_TIP:
            if (mNetStateTip != null) {
              resetNetStateTipVisibility();
            }
            break;
          // Logs seconds shown, as in the touch handler, then hides the page.
          case WHAT_AUTO_CLOSE_ADVERT:{
            String diffTitle = null;
            if (_advertShowTime > 0) {
              diffTitle = String.valueOf((System.currentTimeMillis() - _advertShowTime) / 1000);
            }
            UseLogHelper.saveUseLog("BaseActivity", "主界面", "AutoCloseAdvert", diffTitle);

            mAdvertisement.setVisibility(View.GONE);
          }
          break;
          default:
            BaseActivity.this.onHandleMessage(msg);
            break;
        }
    }
  };

  private WaitingDialog mProDialog;

  private void showProgressDlg(CharSequence message, int totalTime) {
    // A queued close is dropped so it cannot dismiss the dialog being shown now; one WaitingDialog
    // is reused, with auto-close off and the lifetime passed to show.
    mHandler.removeMessages(WHAT_CLOSE_PROGRESS_DIALOG);
    if (mProDialog == null) {
      mProDialog = new WaitingDialog(this);
      mProDialog.setAutoClose(false);
    }
    mProDialog.setDescribe(message);
    mProDialog.show(totalTime);
  }

  /**
   * Queued show and close messages are both dropped, so a show posted earlier cannot reopen the
   * dialog after this close.
   */
  private void closeProgressDlg() {
    mHandler.removeMessages(WHAT_SHOW_PROGRESS_DIALOG);
    mHandler.removeMessages(WHAT_CLOSE_PROGRESS_DIALOG);
    if (mProDialog != null) {
      if (!mProDialog.isDismiss())
        mProDialog.dismiss();
    }
  }

  private ToastDialog mToastDialog;

  /**
   * At most one toast dialog exists; a null message only dismisses the current one.
   */
  private void showToastDlg(CharSequence message, int showTime) {
    try {
      if (mToastDialog != null) {
        mToastDialog.dismiss();
        mToastDialog = null;
      }

      if (message != null) {
        mToastDialog = new ToastDialog(getThis(), message, showTime);

        Rect outSize = new Rect();
        getRectSize(outSize);
        // Integer division comes first: with a 1080 by 1920 display the larger side is 1920, 1920
        // / 3 * 2 is 1280, and the toast's top padding is 1280.
        int height =  Math.max(outSize.width(), outSize.height());
        mToastDialog.setPadding(0, outSize.top + (height / 3 * 2), 0, 0);

        mToastDialog.show();
      }
    } catch (Exception e) {
      // If building or showing the dialog throws, the message is shown with T.showLong instead.
      T.showLong(getThis(), message);
    }
  }

  /**
   * A failure to open settings is logged and reported to the user with a toast dialog.
   */
  private void showSystemSetting() {
    try {
      NetUtils.openSetting(this, 0);
    } catch (Exception e) {
      L.e("BaseActivity.showSystemSetting", e);
      showToastDialog("打开系统设置界面失败，请手动打开！");
    }
  }

  /**
   * Besides registering for connectivity broadcasts, adds a listener that posts a tip refresh to
   * mHandler on each change.
   */
  private void registerNetworkReceiver() {
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(mNetReceiver, filter);

    addNetListener(new OnConnectStateListener() {
      @Override
      public void onStateChanged(boolean isConnect) {
        mHandler.sendMessage(WHAT_REFRESH_NET_STATE_TIP);
      }
    });
  }

  private void unRegisterNetworkReceiver() {
    unregisterReceiver(mNetReceiver);
  }

  /**
   * The tip is shown while disconnected and hidden while connected; a use log is written only when
   * its visibility actually changes.
   */
  private void resetNetStateTipVisibility() {
    if (mIsConnectedNet) {
      if (mNetStateTip.getVisibility() != View.GONE) {
        UseLogHelper.saveUseLog("BaseActivity", "断网提示", "Dismiss", null);
        mNetStateTip.setVisibility(View.GONE);
      }
    } else {
      if (mNetStateTip.getVisibility() != View.VISIBLE) {
        UseLogHelper.saveUseLog("BaseActivity", "断网提示", "Show", null);
        mNetStateTip.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Display size cached by saveUseLog after the first positive read.
   */
  private int mWidth = 0;
  private int mHeight = 0;
  private void saveUseLog(int touchX, int touchY){
    if(!VersionHelper.isDebugVersion()) {
      // The page is the top toast view, else the top dialog, else the activity; a title is
      // recorded only for the activity or a BaseDialog.
      View child = null;
      int count = mTstLayer.getChildCount();
      if (count > 0) {
        child = mTstLayer.getChildAt(count - 1);
      } else {
        count = mDlgLayer.getChildCount();
        if (count > 0) {
          child = mDlgLayer.getChildAt(count - 1);
        }
      }
      Class page = null;
      CharSequence title = null;
      if (child == null) {
        page = getClass();
        title = getTitle();
      } else {
        page = child.getClass();
        if (child instanceof  BaseDialog) {
          title = ((BaseDialog) child).getTitle();
        }
      }

      if(mWidth <= 0 || mHeight <= 0){
        Rect outRect = new Rect();
        getRectSize(outRect);
        mWidth = outRect.width();
        mHeight = outRect.height();
      }

      String text;
      // Coordinates are logged as fractions of the display: a tap at 540,960 on 1080 by 1920 gives
      // "X:0.5000,Y:0.5000"; raw pixels are used only when the size is not positive.
      if(mWidth > 0 && mHeight > 0){
        text = String.format("X:%.4f,Y:%.4f", ((float)touchX)/(mWidth<=0?1:mWidth), ((float)touchY)/(mHeight<=0?1:mHeight));
      }
      else {
        text = String.format("X:%d,Y:%d", touchX, touchY);
      }
      UseLogHelper.saveUseLog(page, title, "Click", text);
    }
  }

  /**
   * Milliseconds when the advert image appeared, or -1 when none is shown; the close and
   * auto-close logs use it.
   */
  private long _advertShowTime;
  private Bitmap mAdvertImage;
  /**
   * Any previous bitmap is released first; a new image is loaded only while the page is visible
   * and the file yields a bitmap, and any exception leaves the result false.
   */
  private boolean tryShowAdvert(){
    _advertShowTime = -1;
    try {
      if(mAdvertImage != null){
        mAdvertisement.setBackgroundDrawable(null);
        mAdvertImage.recycle();
        mAdvertImage = null;
      }

      if(mAdvertisement.getVisibility() == View.VISIBLE) {
        String localPath = SDCardUtils.formatFilePath(this, "data", "advert.jpg");
        mAdvertImage = BitmapLoader.getBitmapFromFile(localPath);
        if (mAdvertImage != null) {
          _advertShowTime = System.currentTimeMillis();
          mAdvertisement.setBackgroundDrawable(new BitmapDrawable(mAdvertImage));
          UseLogHelper.saveUseLog("BaseActivity", "主界面", "ShowAdvert", null);

          ShareDataHelper.AdvertInfo advertInfo = ShareDataHelper.getAdvertInfo(this);
          mHandler.removeMessages(WHAT_AUTO_CLOSE_ADVERT);
          // Display time is in seconds: a value of 5 schedules the auto-close 5000 ms later,
          // replacing any pending one.
          mHandler.sendMessageDelayed(WHAT_AUTO_CLOSE_ADVERT, advertInfo.getDisplayTime() * 1000);
          return true;
        }
      }
    } catch (Exception e){
    }
    return false;
  }
}
