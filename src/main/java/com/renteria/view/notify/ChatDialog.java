/*
 * Shows a chat with one account in a pull-to-refresh list and sends text or uploaded images to it.
 * On show, loadNotify reads unread messages, marks them read and appends queued unsent messages
 * from ChatDb. If nothing was loaded it falls back to nextPageHistory. Once the last batch
 * arrives, a WHAT_REFRESH_NOTIFY_LIST message reaches onHandleMessage, which redraws the list and
 * derives the reply target mToAccount from the newest message. A send stores a queued copy before
 * the network request, and a successful reply deletes it. While the dialog is shown, a connection
 * listener reloads the list when a new-message notice from mFromAccount arrives.
 */
package com.renteria.view.notify;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.Notify;
import com.renteria.communication.message.NotifyAccount;
import com.renteria.communication.message.NotifyByGeneral;
import com.renteria.communication.phone.NTF_HaveNew_NT;
import com.renteria.communication.phone.NTF_Send_RQ;
import com.renteria.customview.PullRefreshListView;
import com.renteria.db.ChatDb;
import com.renteria.oss.PublicOss;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.ImagePreviewDialog;
import com.renteria.view.ocr.OpenLocalPhotoDialog;

import java.util.List;

/**
 * 功能描述：消息聊天
 */
public class ChatDialog extends BaseTitleDialog {
	/**
	 * Message code handled in onHandleMessage; the flag sent with it says whether to scroll to the
	 * top after the list is redrawn.
	 */
	private static final int WHAT_REFRESH_NOTIFY_LIST = 2;
    /**
     * Number of older messages requested for each page that nextPageHistory loads.
     */
    private static final int PAGE_COUNT = 8;

	private final static String TAG = ChatDialog.class.getSimpleName();
	/**
	 * Messages sent through this handler are processed in onHandleMessage, which reads the
	 * accompanying flag from msg.obj.
	 */
	private DismissView.MessageHandler mHandler = new DismissView.MessageHandler(this);
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
            saveUseLog("Click", v);
            switch (v.getId()) {
            	case R.id.btnAddMore:
                    // Opens a local photo picker; on RESULT_OK the extras hold the chosen file
                    // path, which is uploaded and then sent as an image message.
                    new OpenLocalPhotoDialog(mActivity, true) {
                        @Override
                        protected void onDismissed(int resultCode, IntentData resultData) {
                            super.onDismissed(resultCode, resultData);
                            if (resultCode == Activity.RESULT_OK) {
                                String imgPath = (String) resultData.getExtras();
                                uploadImage(imgPath);
                            }
                        }
                    }.show();
            	    break;
            	case R.id.btnSend:
                    try {
                        String sendText = mEdtText.getText().toString();
                        // Empty text is refused with a toast. Clearing the input after sending
                        // fires the text watcher, which disables the send button again.
                        if (TextUtils.isEmpty(sendText)) {
                            mActivity.showToastDialog("发送内容不能为空，请输入要发送的内容！");
                        } else {
                            sendNotify(sendText);
                            mEdtText.setText(null);
                        }
                    } catch (Exception exc) {
                        L.e(TAG, exc);
                    }
                    break;
            }
		}
	};

    /**
     * Account that replies are addressed to. It stays null until initToAccount finds a message,
     * and while it is null the send button stays disabled.
     */
    protected NotifyAccount mToAccount;
	/**
	 * Account whose conversation is shown; it selects the unread, history and queued messages and
	 * filters incoming notices.
	 */
	private String mFromAccount;
    private ChatAdapter mAdapter;
    private PullRefreshListView mChatRecord;
    private EditText mEdtText;
    private View mBtnSend;
    /**
     * Local store of messages still being sent: sendNotify inserts rows, a successful reply
     * deletes them, and loadNotify shows the rows that remain.
     */
    private ChatDb mDbHelpe;

	public ChatDialog(BaseActivity activity, String fromAccount, ChatDb dbHelper) {
		super(activity, R.layout.dialog_chat);

		mFromAccount = fromAccount;
        mDbHelpe = dbHelper;
        mChatRecord = (PullRefreshListView) findViewById(R.id.chatRecord);
		View btnAddMore = findViewById(R.id.btnAddMore);
        mEdtText = (EditText) findViewById(R.id.edtText);
        mBtnSend = findViewById(R.id.btnSend);
        // Tapping a message with exactly one item of type -1 previews that local image path, and
        // type 2 first fetches the remote image. Any other case collects the type 1 items into a
        // menu.
        mAdapter = new ChatAdapter(mActivity) {
            @Override
            protected void onItemClick(int position) {
                NotifyView notifyView = mAdapter.getItem(position);
                NotifyViewItem[] items = notifyView.getItems();
                if (items.length > 0) {
                    if(items.length == 1){
                        NotifyViewItem viewItem = items[0];
                        switch (viewItem.getType()) {
                            // Type -1 holds a local file path; an empty path returns without doing
                            // anything.
                            case -1:{
                                String imgPath = viewItem.getValue();
                                if(!TextUtils.isEmpty(imgPath)){
                                    new ImagePreviewDialog(mActivity,imgPath,0).show();
                                }
                                return;
                            }
                            // Type 2 holds a remote path, the same form that uploadImage sends, so
                            // it is downloaded by showOssImage before preview.
                            case 2: {
                                String imgPath = viewItem.getValue();
                                showOssImage(imgPath);
                                return;
                            }
                        }
                    }
                    // Only type 1 items go into the menu, and the menu opens only when at least
                    // one was found; ChatItemMenuDialog dials an item's value when it is tapped.
                    ChatItemMenuAdapter adapter = new ChatItemMenuAdapter(mActivity);
                    for (NotifyViewItem viewItem : items) {
                        switch (viewItem.getType()) {
                            case 1: {
                                adapter.addItem(viewItem);
                                break;
                            }
                            default:{break;}
                        }
                    }
                    if (adapter.getCount() > 0) {
                        new ChatItemMenuDialog(mActivity).setAdapter(adapter).show();
                    }
                }
            }
        };
        mChatRecord.setAdapter(mAdapter);
		btnAddMore.setOnClickListener(mOnClick);
		mBtnSend.setOnClickListener(mOnClick);
		// Pulling down loads an older page and scrolls to the top. On an exception, the refresh
		// message with false still stops the refresh indicator.
		mChatRecord.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
			    try{
                    nextPageHistory(true);
                }catch (Exception exc){
                    L.e(getLogTag("ChatRecordOnRefresh"), exc);
                    mHandler.sendMessage(WHAT_REFRESH_NOTIFY_LIST,false);
                }
			}
		});
		mEdtText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Sending needs both a target account and non-empty text; initToAccount applies
				// the same rule.
				if (mToAccount == null) {
					mBtnSend.setEnabled(false);
				} else {
					mBtnSend.setEnabled(mEdtText.getText().length() > 0);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
			case WHAT_REFRESH_NOTIFY_LIST:{
                // Redraws the list and stops the refresh indicator before the optional scroll.
                mAdapter.notifyDataSetChanged();
                mChatRecord.onRefreshComplete();
                try {
                    // A null or non-Boolean obj throws here; the exception is caught, so only the
                    // scroll is skipped.
                    boolean isScrollToTop = (Boolean)msg.obj;
                    if (isScrollToTop) {
                        // Posted so the scroll runs after the list has laid out its new rows.
                        mChatRecord.post(new Runnable() {
                            @Override
                            public void run() {
                                mChatRecord.smoothScrollToPosition(0);
                            }
                        });
                    }
                }catch (Exception e){e.printStackTrace();}
                // Runs after the list changed, so the newest message decides the reply target.
                initToAccount();
				break;
            }
		}
	}

	@Override
	public void show() {
		super.show();
		
		// Loads the current messages, then listens for new-message notices until onDismissed
		// removes the listener.
		loadNotify(); 
		ConnectHelper.addListener(mConnectListener);
	}
	
	@Override
	protected void onDismissed(int resultCode, IntentData resultData) {
		// Unregistering first stops further notices from calling loadNotify on a dismissed dialog.
		ConnectHelper.removeListener(mConnectListener);
        mAdapter.recycle();

		super.onDismissed(resultCode, resultData);
	}
	
	/**
	 * Downloads the remote image on a background thread behind a progress dialog. A null or empty
	 * result shows a toast instead of the preview, and the progress dialog is closed in both
	 * cases.
	 */
	private void showOssImage(final String ossPath){
        mActivity.showProgressDialog(30000, "正在加载图片...");
        new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... params) {
                String path = params[0];
                String imgPath = null;
                try{
                    imgPath = PublicOss.getChatImage(path,false);
                }catch (Exception exc){
                    L.e("ChatAdapter.loadOssImage", exc);
                }
                return imgPath;
            }

            @Override
            protected void onPostExecute(String imagePath) {
                if (!TextUtils.isEmpty(imagePath)) {
                    new ImagePreviewDialog(mActivity,imagePath,0).show();
                } else {
                    mActivity.showToastDialog("加载图片失败，请稍后再试");
                }
                mActivity.closeProgressDialog();
            }
        }.execute(ossPath);
    }
	/**
	 * The target is the other party of the newest message. For example, if the last message came
	 * from account A to the logged-in phone number, mToAccount becomes A. With an empty list the
	 * previous target is kept.
	 */
	private void initToAccount() {
		if (mAdapter.getCount() > 0) {
			// 获取最后一条消息的发送人
			NotifyView nv = mAdapter.getItem(mAdapter.getCount() - 1);
			if (nv.getFromId().equals(LoginHelper.getPhoneNo())) {
				mToAccount = nv.getTo();
			} else {
				mToAccount = nv.getFrom();
			}
		}
		
		if (mToAccount == null) {
			mBtnSend.setEnabled(false);
		} else {
			mBtnSend.setEnabled(mEdtText.getText().length() > 0);
		}
	}
	
	private void loadNotify() {
		// Skips the load while a refresh is running, so a notice that arrives mid-load does not
		// start a second read. The read may call back in several batches, and isEnd marks the last
		// one.
		if(!mChatRecord.isRefreshing()) {
			mChatRecord.onRefreshBegin();
			NotifyHelper.readAllMessage(LoginHelper.getPhoneNo(), mFromAccount, new NotifyHelper.IReadNotify() {
				@Override
				public void onCallback(List<NotifyView> notifies, boolean isEnd) {
					try {
						// 加入消息列表
						for (NotifyView notifyView : notifies) {
							// Unread messages are appended at the end, and the keys of every item
							// in the adapter, including older ones, are then marked read.
							mAdapter.addItem(notifyView);
						}
						// 设置已读状态
						NotifyHelper.setIsRead(mAdapter.getAllKeys());
						
						// 最后的加载
						if (isEnd) {
							// Queued sends are rebuilt with the logged-in account as sender, and
							// each gets a resend hook so it can be retried from the list.
							NotifyAccount fromAccount = new NotifyAccount(1, LoginHelper.getPhoneNo(), ConnectHelper.getUserName(true));
							NotifyView[] sendingNotify = mDbHelpe.querySending(LoginHelper.getPhoneNo(),mFromAccount,fromAccount);
							if (sendingNotify != null && sendingNotify.length > 0) {
								for (NotifyView notifyView : sendingNotify) {
									notifyView.setOnResend(new NotifyView.IOnResend() {
										@Override
										public void onResend(NotifyView resendView) {
                                            resendNotify(resendView);
										}
									});
									mAdapter.addItem(notifyView);
								}
							}
                            // If nothing at all was loaded, one history page is fetched instead
                            // and its callback posts the refresh; otherwise the list is refreshed
                            // now without scrolling.
                            if(mAdapter.getCount() == 0){
                                nextPageHistory(false);
                            }else {
                                mHandler.sendMessage(WHAT_REFRESH_NOTIFY_LIST,false);
                            }
						}
					} catch (Exception exc) {
						L.e(getLogTag("readAllMessage"), exc);
                        if(mAdapter.getCount() == 0){
                            nextPageHistory(false);
                        }else {
                            mHandler.sendMessage(WHAT_REFRESH_NOTIFY_LIST,false);
                        }
					}
				}
			});
		}
	}

	private void nextPageHistory(final boolean isScrollToTop) {
        // The paging cursor is the id of the top row. For example, a top message with id 120 asks
        // for up to 8 messages starting from 120. An empty list uses Long.MAX_VALUE.
        long startId = Long.MAX_VALUE;
        if(mAdapter.getCount() > 0){
            startId = mAdapter.getItem(0).getId();
        }

		NotifyHelper.readHistoryMessage(mFromAccount, startId, PAGE_COUNT, new NotifyHelper.IReadNotify() {
			@Override
			public void onCallback(List<NotifyView> notifies, boolean isEnd) {
				for (NotifyView notifyView : notifies) {
                    // Each message is inserted at index 0, so the last one in the batch ends up on
                    // top. For example, a batch [a, b] gives the order b, a above the earlier
                    // rows.
                    mAdapter.addItem(0, notifyView);
				}
                if(isEnd){
                    mHandler.sendMessage(WHAT_REFRESH_NOTIFY_LIST,isScrollToTop);
                    // An empty final batch means there are no older messages to show.
                    if(notifies.size() == 0){
                        mActivity.showToastDialog("没有更多消息了！");
                    }
                }
			}
		});

	}

	/**
	 * Order matters here: the queued copy is stored and shown before the request goes out. The
	 * stored row survives a failed send, so querySending shows it again on the next load.
	 */
	private void sendNotify(String sendContent) {
        NotifyAccount fromAccount = new NotifyAccount(1, LoginHelper.getPhoneNo(), ConnectHelper.getUserName(true));
        Notify notify = new NotifyByGeneral(sendContent);
        final NotifyView notifyView = new NotifyView(notify, fromAccount, mToAccount);
		notifyView.setOnResend(new NotifyView.IOnResend() {
			@Override
			public void onResend(NotifyView resendView) {
                resendNotify(resendView);
			}
		});
        mDbHelpe.insertSending(LoginHelper.getPhoneNo(), notifyView);
        mAdapter.addItem(notifyView);
		mAdapter.notifyDataSetChanged();
		resendNotify(notifyView);
		// Posted so the selection uses the updated row count and lands on the newly added last
		// row.
		mChatRecord.post(new Runnable() {
			@Override
			public void run() {
				mChatRecord.setSelection(mChatRecord.getCount() - 1);
			}
		});
	}

	/**
	 * Marks the view as sending and sends it to its recipient. On error the server's description
	 * is shown and the queued row is kept; on success the row is deleted by its local id. The
	 * finish state is set through runOnUiThread.
	 */
	private void resendNotify(final NotifyView notifyView) {
        notifyView.onSending();
        ConnectHelper.sendMessage(new NTF_Send_RQ(notifyView.getNotify(),notifyView.getTo()){
            @Override
            public boolean onCallbackByMsg(final MessageBag backBag) {
                boolean isSucceed = !backBag.isError();
                if (!isSucceed) {
                    mActivity.showToastDialog("消息发送失败，%s！", backBag.getResultDescribe());
                }
                try{
                    notifyView.setSucceed(isSucceed);
                    if (isSucceed) {
                        long notifyID = (Long) backBag.getValue(1);
                        mDbHelpe.deleteSending(notifyView.getLocalId());
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 消息停止发送状态
                            notifyView.onSendFinish();
                        }
                    });
                }catch (Exception exc){
                    L.e(getLogTag("resendNotify"), exc);
                }
                return true;
            }
        });
	}

    /**
     * Uploads the picture on a background thread, then sends the result as an ordinary message.
     * Any exception, including one from a null mToAccount, gives a null result and a failure
     * toast.
     */
    private void uploadImage(final String imgPath){
        mActivity.showProgressDialog("正在上传图片...");
        new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... params) {
                String ntfJson = null;
                try {
                    String ossPath = PublicOss.sendChatImage(LoginHelper.getPhoneNo(), mToAccount.getId(), params[0]);
                    // The message text is JSON for a type 2 item holding the remote path, which
                    // matches the remote-image case in onItemClick.
                    ntfJson = NotifyViewItem.toJsonString(2,ossPath);
                } catch (Exception exc) {
                    L.e("sendImage", exc);
                }
                return ntfJson;
            }

            @Override
            protected void onPostExecute(String result) {
                mActivity.closeProgressDialog();
                if (TextUtils.isEmpty(result)) {
                    mActivity.showToastDialog("上传图片失败，请稍后再试或联系客服！");
                } else {
                    sendNotify(result);
                }
            }
        }.execute(imgPath);
    }

	/**
	 * Only onReceive acts; connection actions are ignored.
	 */
	private ConnectHelper.OnListener mConnectListener = new ConnectHelper.OnListener() {
        @Override
        public void onAction(int action, String failedInfo) {
            
        }

        @Override
        public void onReceive(MessageBag sendMsg, MessageBag backMsg) {
            // Value 1 of a new-message notice is the sender's account. Only notices for this
            // conversation reload the list, and the reload runs on the UI thread because
            // loadNotify touches views.
            if      (backMsg.isAnyFrom(NTF_HaveNew_NT.class))
            {
                NotifyAccount sendAccount = (NotifyAccount) backMsg.getValue(1);
                if (sendAccount.isSameAccount(mFromAccount)) {
                    mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadNotify();
						}
					});
                }
            }
        }
    };
}
