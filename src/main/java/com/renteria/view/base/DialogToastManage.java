/*
 * Holds one spinner ProgressDialog and toast requests behind a Handler so that callers on other
 * threads can use them. Calls made off the main thread are posted as messages, and calls on the
 * main thread act directly. The timed variants queue a delayed close message. The handler's
 * replace-on-send rule keeps at most one pending message of each kind, and showing or closing
 * drops pending close messages.
 */
package com.renteria.view.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.expand.util.T;
import com.renteria.unit.L;

public class DialogToastManage {

    private final static int WHAT_SHOW_PROGRESS_DIALOG = 0x1;
    private final static int WHAT_CLOSE_PROGRESS_DIALOG = 0x2;
    private final static int WHAT_UPDATE_PROGRESS_DIALOG = 0x3;
    private final static int WHAT_TOAST_MESSAGE = 0x4;

    private ProgressDialog mProDialog;
    private Context mContext;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // Queueing a message first removes pending ones with the same what, so a newer toast
            // or timeout replaces an older one that has not been handled yet.
            removeMessages(msg.what);
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null)
                return;
            switch (msg.what) {
                case WHAT_SHOW_PROGRESS_DIALOG:
                    if (msg.obj != null)
                        showProgressDialog((CharSequence) msg.obj);
                    break;
                case WHAT_UPDATE_PROGRESS_DIALOG:
                    mProDialog.setMessage((CharSequence) msg.obj);
                    break;
                case WHAT_CLOSE_PROGRESS_DIALOG:
                    Runnable callback = msg.getCallback();
                    if (callback == null) {
                        closeProgressDialog();
                        if (msg.obj != null)
                            T.showLong(mContext, msg.obj.toString());
                    } else {
                        try {
                            callback.run();
                        } catch (Exception e) {
                            L.e("DialogToastManage", e);
                        }
                    }
                    break;
                case WHAT_TOAST_MESSAGE:
                    T.showShort(mContext, (String) msg.obj);
                    break;
            }
        }

    };

    public DialogToastManage(Context context) {
        mContext = context;
    }

    public void showProgressDialog(CharSequence message) {
        if (message != null) {
            // Dropping a pending timeout keeps an older deadline from closing the dialog shown
            // now.
            if (mHandler.hasMessages(WHAT_CLOSE_PROGRESS_DIALOG)) {
                mHandler.removeMessages(WHAT_CLOSE_PROGRESS_DIALOG);
            }
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Message.obtain(mHandler, WHAT_SHOW_PROGRESS_DIALOG, message).sendToTarget();
            } else {
                // Created once, on the first main-thread show, and then reused;
                // setCancelable(false) keeps the back key and outside touches from closing it, so
                // it stays until it is closed in code.
                if (mProDialog == null) {
                    mProDialog = new ProgressDialog(mContext);
                    mProDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProDialog.setCancelable(false);
                }
                mProDialog.setMessage(message);
                mProDialog.show();
            }
        }
    }

    public void showProgressDialog(CharSequence message, long outtimeMillis, CharSequence outtimeToast) {
        if (message != null) {
            showProgressDialog(message);
            // A timeout of 0 or less schedules nothing; otherwise the close message carries the
            // toast text, which may be null.
            if (outtimeMillis > 0) {
                Message msg = Message.obtain(mHandler, WHAT_CLOSE_PROGRESS_DIALOG, outtimeToast);
                mHandler.sendMessageDelayed(msg, outtimeMillis);
            }
        }
    }

    public void showProgressDialog(CharSequence message, long outtimeMillis, Runnable outtimeRunnable) {
        if (message != null) {
            showProgressDialog(message);
            if (outtimeMillis > 0) {
                Message msg = Message.obtain(mHandler, outtimeRunnable);
                // The what is set after obtain so that closeProgressDialog and showProgressDialog
                // can find and remove this message by its what.
                msg.what = WHAT_CLOSE_PROGRESS_DIALOG;
                mHandler.sendMessageDelayed(msg, outtimeMillis);
            }
        }
    }

    public void updateProgressDialog(CharSequence message) {
        if (message != null) {
            // With no dialog showing, an update falls back to showing one with the message.
            if (mProDialog != null && mProDialog.isShowing()) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Message.obtain(mHandler, WHAT_UPDATE_PROGRESS_DIALOG, message).sendToTarget();
                } else {
                    mProDialog.setMessage(message);
                }
            } else {
                showProgressDialog(message);
            }
        }
    }

    public void closeProgressDialog() {
        try {
            if (mProDialog != null && mProDialog.isShowing()) {
                mProDialog.cancel();
            }
            // Pending show and timeout messages are dropped too, so a show posted from another
            // thread but not yet handled cannot reopen the dialog after this close.
            if (mHandler.hasMessages(WHAT_SHOW_PROGRESS_DIALOG)) {
                mHandler.removeMessages(WHAT_SHOW_PROGRESS_DIALOG);
            }
            if (mHandler.hasMessages(WHAT_CLOSE_PROGRESS_DIALOG)) {
                mHandler.removeMessages(WHAT_CLOSE_PROGRESS_DIALOG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendToastToHandler(String toastFmt, Object... args) {
        if (!TextUtils.isEmpty(toastFmt)) {
            // Formatting happens on the calling thread, for example ("Saved %d items", 3) gives
            // "Saved 3 items"; the message is always posted, even from the main thread, and a null
            // or empty format sends nothing.
            Message.obtain(mHandler, WHAT_TOAST_MESSAGE, String.format(toastFmt, args)).sendToTarget();
        }
    }
}
