/*
 * Provides a FrameLayout base that tracks whether it is shown, plus three reusable helpers.
 * MessageHandler keeps only the newest pending message for each what code and forwards each
 * delivered message to a DismissView's onHandleMessage. OnOneClick and OnOneItemClick ignore
 * repeat taps within a fixed window. show and dismiss only flip mIsDismiss, which starts true, so
 * a view counts as dismissed until show is called. Subclasses override onHandleMessage to react to
 * messages sent through a MessageHandler built with them.
 */
package com.renteria.view.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.expand.util.IntentData;
import com.renteria.unit.L;

public class DismissView extends FrameLayout {
	/**
	 * Because this is a non-static inner class, each instance needs an enclosing DismissView to be
	 * created; both callbacks default to doing nothing, and onDismissing returns false.
	 */
	public abstract class OnDismissListener {
		public boolean onDismissing(DismissView layout, int resultCode, IntentData resultData) {
			return false;
		}

		public void onDismissed(DismissView layout, int resultCode, IntentData resultData) {}
	}

	public static class MessageHandler {
		private DismissView mMsgLayout;
		/**
		 * Built with no Looper argument, so it binds to the looper of the thread that creates the
		 * MessageHandler, and messages are handled on that thread.
		 */
		private Handler mHandler = new Handler() {
			// Handler routes sendMessageDelayed into sendMessageAtTime, so every send path here is
			// deduplicated: sending what 3 with a 100 ms delay and then again with 50 ms leaves
			// only the second.
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// 同一类消息只保留最新的一条
				removeMessages(msg.what);
				return super.sendMessageAtTime(msg, uptimeMillis);
			}

			@Override
			public void handleMessage(Message msg) {
				onHandleMessage(msg);
			}
		};

		public MessageHandler(DismissView msgLayout) {
			this.mMsgLayout = msgLayout;
		}

		/**
		 * With a null layout, delivered messages are dropped; a subclass can override this to
		 * handle them without a layout.
		 */
		protected void onHandleMessage(Message msg) {
			if (mMsgLayout != null) {
				mMsgLayout.onHandleMessage(msg);
			}
		}

		public void sendMessage(int what) {
			sendMessage(mHandler.obtainMessage(what));
		}

		public void sendMessage(int what, Object obj) {
			sendMessage(mHandler.obtainMessage(what, obj));
		}

		public void sendMessage(Message msg) {
			sendMessageDelayed(msg, 0);
		}

		public void sendMessageDelayed(int what, long delayMillis) {
			sendMessageDelayed(mHandler.obtainMessage(what), delayMillis);
		}

		public void sendMessageDelayed(int what, Object obj, long delayMillis) {
			sendMessageDelayed(mHandler.obtainMessage(what, obj), delayMillis);
		}

		public void sendMessageDelayed(Message msg, long delayMillis) {
			mHandler.sendMessageDelayed(msg, delayMillis);
		}

		public void removeMessages(int what) {
			if (mHandler.hasMessages(what)) {
				mHandler.removeMessages(what);
			}
		}
	}

	public static class OnOneClick implements OnClickListener {
		/**
		 * A click is ignored if it comes less than 500 ms after the previous handled click
		 * finished.
		 */
		public static final long VALID_CLICK_INTERVAL = 500;

		/**
		 * Starting at minus the interval lets the first click pass, since any current time t gives
		 * t + 500 >= 500.
		 */
		private long mLastClick = -VALID_CLICK_INTERVAL;

		/**
		 * Set while onOneClick runs, so a click fired from inside it is dropped.
		 */
		private boolean mIsClicking = false;

		@Override
		public void onClick(View v) {
			long curTime = System.currentTimeMillis();
			if (mIsClicking ||curTime - mLastClick < VALID_CLICK_INTERVAL) {
				return;
			}
			mIsClicking = true;
			try {
				onOneClick(v);
			} catch (Exception e) {
				L.e(getClass().getSimpleName() + ".onClick", e);
			}
			// The timestamp is taken after the handler returns or its exception is logged, so the
			// interval counts from the end of handling and mIsClicking is always cleared.
			mLastClick = System.currentTimeMillis();
			mIsClicking = false;
		}

		protected void onOneClick(View v) {}
	}

	public static class OnOneItemClick implements AdapterView.OnItemClickListener {
		/**
		 * Same scheme as OnOneClick, but with a 1000 ms window for list item taps.
		 */
		public static final long VALID_CLICK_INTERVAL = 1000;

		private long mLastClick = -VALID_CLICK_INTERVAL;

		private boolean mIsClicking = false;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			long curTime = System.currentTimeMillis();
			if (mIsClicking || curTime - mLastClick < VALID_CLICK_INTERVAL) {
				return;
			}
			mIsClicking = true;
			try {
				onOneItemClick(parent, view, position, id);
			} catch (Exception e) {
				L.e(getClass().getSimpleName() + ".onItemClick", e);
			}
			mLastClick = System.currentTimeMillis();
			mIsClicking = false;
		}

		protected void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {}
	}

	protected boolean mIsDismiss = true;

	public DismissView(Context context) {
		super(context);
	}

	public DismissView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DismissView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isDismiss() {
		return mIsDismiss;
	}

	/**
	 * True only on the UI thread; myLooper is null on a thread without a looper, which compares
	 * unequal.
	 */
	public boolean isMainLooper() {
		Looper looper = Looper.myLooper();
		Looper mainLooper = Looper.getMainLooper();
		boolean isMainLooper = looper == mainLooper;
		return isMainLooper;
	}

	public void show() {
		mIsDismiss = false;
	}

	public void dismiss() {
		mIsDismiss = true;
	}

	protected void onHandleMessage(Message msg) {}
}
