/*
 * Shows the tenants of one building in a list, with room, name and expiry time, and opens a
 * payment dialog for one tapped tenant or for several checked ones. show() first fixes the
 * building in mData, either from an earlier choice or from the saved default through
 * BuildHouseHelper. It then runs a strict chain: syncAndLoadRecord sends two sync messages,
 * loadRecord queries the tenant rows, loadRenterExpireTime adds expiry times, and
 * refreshRecordToUi sorts the list and hands it to the adapter on the UI thread. isMultiChooseMode
 * changes what item taps, the title buttons, the bottom button and the back key do, and
 * exitMultiMode and multiChoose keep those widgets in step.
 */
package com.renteria.view.expenses_v3;

import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.AuthorInfo;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x0000001C;
import com.renteria.communication.phone.MAMsg0x00000023;
import com.renteria.communication.phone.MARefreshAuthor_RQ;
import com.renteria.customview.TipListView;
import com.renteria.unit.DataTable;
import com.renteria.unit.DateHelper;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.unit.SPUtil;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AgentPaymentDialog extends BaseTitleDialog{

    private TipListView mLsvResult;
    private TextView mTxvBuild;
    private TextView houseView;
    private TextView nameView;
    /**
     * Current server id, building id and building name. Every message and query reads it, and
     * show() loads the saved default building only while it is invalid.
     */
    private BuildData mData;
    private BuildHouseHelper mBuildHelper;
    /**
     * Rows currently shown. refreshRecordToUi replaces it, and select-all and multiPay treat its
     * indices as list positions.
     */
    private List<AgentPayment> mAgentPayments = new ArrayList<AgentPayment>();
    private AgentPaymentAdapter mPaymentAdapter;
    private TextView mTextTitleRight;
    private TextView mTextTitleLeft;
    /**
     * Decides whether item taps toggle checks or open a single payment, and what the title
     * buttons, the bottom button and the back key do.
     */
    private boolean isMultiChooseMode=false;
    private Button mBtnMultiChoose;
    /**
     * Filled by multiPay and emptied by exitMultiMode, so each batch payment starts from an empty
     * list.
     */
    private List<AgentPayment> mChoosenPayments = new ArrayList<AgentPayment>();

    public AgentPaymentDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_agent_payment);
        
        setTitle(R.string.agent_payment_title);
        setTitleSubmitVisibily(View.VISIBLE);
        

        // The right title button holds a text view whose label switches between the record label
        // and a cancel label. Both title buttons share mOnClick, which dispatches on the view id.
        mTextTitleRight=createView();
        mBtnTitleSubmit.addView(mTextTitleRight);
        mBtnTitleSubmit.setOnClickListener(mOnClick);
        
        mTextTitleLeft=createLeftView();
        mBtnTitleLeft.addView(mTextTitleLeft);
        mBtnTitleLeft.setOnClickListener(mOnClick);
        
        mTxvBuild = (TextView) findViewById(R.id.txvBuild);
        mLsvResult = (TipListView) findViewById(R.id.lsvResult);
        mBtnMultiChoose=(Button) this.findViewById(R.id.btnMultiChoose);
        mBtnMultiChoose.setOnClickListener(mOnClick);
        
        mTxvBuild.setOnClickListener(mOnClick);
        mLsvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The list view updates its check state before calling this listener, so the count
                // already includes the tap. For example, 3 of 5 checked shows "已选3人" with the
                // select-all label; 5 of 5 switches the left label to clear-all.
                if (isMultiChooseMode) {
                    mPaymentAdapter.notifyDataSetChanged();
                    int count = mLsvResult.getCheckedItemCount();
                    if (count==0) {
                        setTitle("选择");
                        mTextTitleLeft.setText("全选");
                    }else {
                        if (count==mAgentPayments.size()) {
                            mTextTitleLeft.setText("取消全选");
                        }else{
                            mTextTitleLeft.setText("全选");
                        }
                        setTitle("已选"+count+"人");
                    }
                } else {
                    AgentPayment payment = (AgentPayment) parent.getAdapter().getItem(position);
                    // Opens the single-tenant payment dialog. On close, result codes -1 or 1
                    // re-run the whole sync and load chain; any other code leaves the list as it
                    // is.
                    new AgentExpenseDialog(mActivity,false,payment,mData.ServerId, mData.BuildId, mData.BuildName){
                        protected void onDismissed(int resultCode, IntentData resultData){
                            super.onDismissed(resultCode, resultData);
                            if (resultCode == -1){
                                syncAndLoadRecord();
                            }else if (resultCode == 1) {
                                syncAndLoadRecord();
                            }
                        }
                    }.show();
                }
                
            }
        });
        
        // Starts with no server id and building id 0, so it is invalid and the first show() takes
        // the default-building path.
        mData = new BuildData();

        mBuildHelper = new BuildHouseHelper(mActivity, false);
        setBtnGoBackListener(mOnClick);
        
        mPaymentAdapter = new AgentPaymentAdapter(mActivity, mLsvResult);
        mLsvResult.setAdapter(mPaymentAdapter);

        addHeader();
    }
    
    /**
     * Reuses the row layout as a column header so the header lines up with the rows. The 5-ems
     * width and zero padding set here are the same values exitMultiMode restores.
     */
    private void addHeader(){
        View heard = View.inflate(mActivity,R.layout.item_contacts_record, null);
        houseView = (TextView) heard.findViewById(R.id.txvHouseName);
        nameView = (TextView) heard.findViewById(R.id.txvUserName);
        TextView phoneView = (TextView) heard.findViewById(R.id.txvPhoneNo);
        View lineDivider = heard.findViewById(R.id.lineDivider);
        heard.setBackgroundResource(R.color.bg_line_color);
        houseView.setText("房间号");
        nameView.setText(R.string.common_name);
        houseView.setEms(5);
        nameView.setPadding(0, 0, 0, 0);
        phoneView.setText("到期时间");
        lineDivider.setVisibility(View.GONE);
        mLsvResult.setHeaderView(heard);
    }

    @Override
    public void show() {
        super.show();
        // A known building skips the helper and reloads directly.
        if (mData.isValid()) {
            syncAndLoadRecord();
        } else {
            int buildId = SPUtil.getChosenBuildId(mActivity);
            // Looks up the building saved by the building menu. The callback copies the helper's
            // choice into mData and posts only the text update to the UI thread.
            mBuildHelper.reloadBuildByOnlyDisplayDefaultOne(false, buildId,
                    new Runnable() {
                        @Override
                        public void run() {
                            mData.ServerId = mBuildHelper.getServerId();
                            mData.BuildId = mBuildHelper.getBuildId();
                            mData.BuildName = mBuildHelper.getBuildName();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTxvBuild.setText(mData.BuildName);
                                }
                            });
                            if (mData.isValid()) {
                                syncAndLoadRecord();
                            } else {
                                mActivity.closeProgressDialog();
                            }
                        }
                    });
        }
    }

    /**
     * The second message is sent from inside the first message's callback, so the two syncs run in
     * order. loadRecord starts only when the second reply is marked as the end; each earlier
     * partial reply only refreshes the progress text.
     */
    private void syncAndLoadRecord() {
        mActivity.showProgressDialog("正在同步房间信息...");
        ConnectHelper.sendMessage(new MAMsg0x00000023(mData.ServerId, mData.BuildId) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mActivity.showProgressDialog("正在同步租客信息...");
                ConnectHelper.sendMessage(new MARefreshAuthor_RQ(mData.ServerId, mData.BuildId) {
                    @Override
                    public boolean onCallbackByMsg(MessageBag backBag) {
                        if (backBag.isEnd()) {
                            loadRecord();
                        } else {
                            mActivity.showProgressDialog("正在同步租客信息...");
                        }
                        return true;
                    }
                });
                return true;
            }
        });
    }

    /**
     * Builds one SQL batch from the server's table names, sends it, turns each returned row into
     * an AgentPayment, and passes the full list on to loadRenterExpireTime.
     */
    private void loadRecord() {
        mActivity.showProgressDialog("正在查询租客信息...");

        try {
            if (TextUtils.isEmpty(mData.ServerId)) {
                mActivity.showToastDialog("查询租客信息失败，底端ID为空！");
                return;
            }
            // Table names get the converted server id as a suffix after "@", so each server has
            // its own set of tables.
            String serverGuid = DataTable.guid2TableName(mData.ServerId);
            String aTable = String.format("MJAreaAuthorInfo@%s", serverGuid);
            String pTable = String.format("PersonnelRoomInfo@%s", serverGuid);
            String  rTable= String.format("RoomInfo@%s", serverGuid);
            String extTableA = MAMsg0x00000011.makeExistsTableSql(aTable);
            String extTableO = MAMsg0x00000011.makeExistsTableSql(pTable,rTable);

            // The outer block runs only if the author table exists, and the inner block only if
            // both the room-link and room tables exist. Without them, no SELECT runs.
            FormatBuilder sql = new FormatBuilder(extTableA);
            sql.append("BEGIN ");
            sql.append(extTableO);
            sql.append("  BEGIN ");
            sql.append("    SELECT DISTINCT A.PersonnelID            LowUserId,");
            sql.append("                    ISNULL(R.strFullName,'') HouseName,");
            sql.append("                    ISNULL(R.nID,'')         HouseId,");
            sql.append("                    ISNULL(A.FullName,'')    UserName,");
            sql.append("                    ISNULL(A.PhoneNo,'')     PhoneNo,");
            sql.append("                    ISNULL(A.IdCardNo,'')    IdCardNo,");
            sql.append("                    ISNULL(A.ExpireTime,'')  ExpireTime");
            sql.append("    FROM %s A", aTable);
            // Left joins keep tenants with no room, and ISNULL turns their missing columns into
            // ''. A tenant linked to several rooms still gives one row per room, because DISTINCT
            // only removes fully identical rows.
            sql.append("      LEFT JOIN %s P ON P.UserID = A.PersonnelID AND P.BuildingID = A.AreaId", pTable);
            sql.append("      LEFT JOIN %s R ON R.nID = P.RoomID", rTable);
            // Keeps only personnel records of the chosen building that have a nonzero personnel
            // id.
            sql.append("    WHERE A.AreaId = %d AND A.IsPersonnel = 1 AND A.PersonnelID <> 0", mData.BuildId);
            sql.append("  END ");
            sql.append("END ");

            ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString()) {
                // The message keeps its own list, so rows from several partial replies build up
                // across callbacks. The dialog's field is only replaced later in
                // refreshRecordToUi.
                private List<AgentPayment> mAgentPayments = new ArrayList<AgentPayment>();

                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    if (backBag.isError()) {
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("查询租客信息失败，%s！", backBag.getResultDescribe(mData.ServerId));
                    } else {
                        // Result 1 holds the rows. The expiry column is not read here;
                        // loadRenterExpireTime fills expiry later.
                        DataTable dt = backBag.getValue(1);
                        DataTable.DataRow row;
                        for (int i = 0; i < dt.count(); i++) {
                            row = dt.getRow(i);
                            AgentPayment payment = new AgentPayment();
                            // A missing or non-numeric id falls back to 0, as does the room id two
                            // lines below.
                            int lowUserId = row.getInteger("LowUserId", 0);
                            String houseName = row.get("HouseName");
                            int houseId = row.getInteger("HouseId", 0);
                            String userName = row.get("UserName");
                            String phoneNo = row.get("PhoneNo");
                            String idCardNo = row.get("IdCardNo");
                            payment.setLowUserId(lowUserId);
                            payment.setHouseName(houseName);
                            payment.setHouseId(houseId);
                            payment.setUserName(userName);
                            payment.setPhoneNo(phoneNo);
                            payment.setIdCardNo(idCardNo);
                            mAgentPayments.add(payment);
                        }
                        if(backBag.isEnd()) {
                            loadRenterExpireTime(mAgentPayments);
                        } else {
                            mActivity.showProgressDialog("正在查询租客信息...");
                        }
                    }
                    return true;
                }
            });

        } catch (Exception e) {
            L.e("NoActivateRecordDialog.loadRecord", e);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("查询租客信息失败，%s！", L.getMessage(e));
                    dismiss();
                }
            });
        }
    }
    
    /**
     * Matches each tenant to author records by comparing LowUserId with the personnel id, and
     * stops at the first match. Tenants with no match keep no expiry time. Each partial reply is
     * matched against the whole list, and the UI is refreshed only once the reply is marked as the
     * end.
     */
    private void loadRenterExpireTime(final List<AgentPayment> mAgentPayments){
        mActivity.showProgressDialog("正在查询租客信息...");
        ConnectHelper.sendMessage(new MAMsg0x0000001C(mData.ServerId, mData.BuildId){
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("查询租客信息失败，%s！", backBag.getResultDescribe(mData.ServerId));
                } else {
                    // Result 2 of this reply is read as a list of AuthorInfo records.
                    List<AuthorInfo> authorInfoList = (List<AuthorInfo>) backBag.getValue(2);
                    for (AgentPayment agentPayment : mAgentPayments) {
                        for (AuthorInfo authorInfo : authorInfoList) {
                            if (agentPayment.getLowUserId() == authorInfo.getPersonnel().getId()) {
                                // The expiry time is formatted with an ISO-style pattern that
                                // includes a zone offset before it is stored.
                                agentPayment.setExpireTime(DateHelper.formatDate("yyyy-MM-dd'T'HH:mm:ssZ", authorInfo.getExpireTime()));
                                break;
                            }
                        }
                    }
                    L.d("mAgentPayments", mAgentPayments.toString());
                    if(backBag.isEnd()){
                        // The adapter must be updated on the UI thread, so the refresh is posted
                        // there. The progress dialog is closed right after posting.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                refreshRecordToUi(mAgentPayments);
                                
                            }
                        });
                        mActivity.closeProgressDialog();
                    } else {
                        mActivity.showProgressDialog("正在查询租客信息...");
                    }
                    
                }
                return true;
            }
        });
    }

    /**
     * Orders rows by room name, then user name, then phone number. An empty room name sorts after
     * any non-empty one. For example, rooms "B2", "", "A101" sort to "A101", "B2", "".
     */
    public static class SortComparator implements Comparator<AgentPayment> {
        public int compare(AgentPayment lhs, AgentPayment rhs) {
            String lHouseName = lhs.getHouseName();
            String rHouseName = rhs.getHouseName();
            int compare;
            if (TextUtils.isEmpty(lHouseName)){
                if (TextUtils.isEmpty(rHouseName)) compare = 0;
                else compare = 1;
            } else {
                if (TextUtils.isEmpty(rHouseName)) compare = -1;
                else {
                    compare = lHouseName.compareTo(rHouseName);
                    if (compare == 0){
                        // Ties on room name fall back to the user name, and then to the phone
                        // number.
                        compare = lhs.getUserName().compareTo(rhs.getUserName());
                        if (compare == 0)
                            compare = lhs.getPhoneNo().compareTo(rhs.getPhoneNo());
                    }
                }
            }
            return compare;
        }
    }

    /**
     * Sorts the list in place, then gives the same list object to both the field and the adapter,
     * so field indices match the order the adapter receives.
     */
    private void refreshRecordToUi(List<AgentPayment> payments) {
        mAgentPayments = payments;
        Collections.sort(mAgentPayments, new SortComparator());
        mPaymentAdapter.setData(payments);
    }

    /**
     * Each click is logged and the soft keyboard is hidden before the click is dispatched by view
     * id.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();
            switch (v.getId()) {
                // In multi mode the right title button acts as cancel. Otherwise it opens the
                // record dialog, and closing that dialog always reloads, whatever the result.
                case R.id.btnTitleSubmit:
                    if (isMultiChooseMode) {
                    	exitMultiMode();	
					}else{
						new AgentRecordDialog(mActivity, mData.BuildId, false, ""){
							protected void onDismissed(int resultCode, IntentData resultData){
								super.onDismissed(resultCode, resultData);
								syncAndLoadRecord();
							}
						}.show();
					}
                    break;
                // The left title button only acts in multi mode, where it switches between
                // checking every row and clearing all checks.
                case R.id.btnTitleLeft:
                    if (isMultiChooseMode) {
                        
                        int count = mLsvResult.getCheckedItemCount();
                        // With 4 rows, 4 checked clears all choices; 2 checked checks positions 0
                        // through 3 and sets the title from the new count.
                        if (count==mAgentPayments.size()) {
                            mTextTitleLeft.setText("全选");
                            mLsvResult.clearChoices();
                            mPaymentAdapter.notifyDataSetChanged();
                            setTitle("选择");
                            
                            return;
                        }else{
                            mTextTitleLeft.setText("取消全选");
                            for (int i = 0; i < mAgentPayments.size(); i++) {
                                mLsvResult.setItemChecked(i, true);
                            }
                            mPaymentAdapter.notifyDataSetChanged();
                            setTitle("已选"+mLsvResult.getCheckedItemCount()+"人");
                            
                        }
                    }
                    break;
                case R.id.txvBuild:
                    // A null choice from the menu is ignored. A new building is saved as the
                    // chosen one, so a later show() starts from it, and the list reloads only if
                    // the new data is valid.
                    mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
                        @Override
                        public boolean onChanged(AreaInfo newBuild) {
                            if (newBuild != null) {
                                mData.ServerId = newBuild.getServerId();
                                mData.BuildId = newBuild.getId();
                                mData.BuildName = newBuild.getName();
                                mTxvBuild.setText(mData.BuildName);
                                SPUtil.setChosenBuildId(mActivity, mData.BuildId);
                                if (mData.isValid()) {
                                    syncAndLoadRecord();
                                }
                            }
                            return true;
                        }
                    });
                    break;

                case R.id.btnTitleGoBack:
                    dismiss();
                    break;
                // The same button enters multi mode on the first press and starts the batch
                // payment on the next.
                case R.id.btnMultiChoose:
                    if (isMultiChooseMode) {
                        multiPay();
                    }else {
                        multiChoose();
                    }
                    break;
            }
        }
    };
    private TextView createView() {
       TextView  textView = new TextView(mActivity);
       textView.setText("代缴记录" );
       textView.setTextSize(14);
       textView.setTextColor(getResources().getColor(R.color.white));
       textView.setGravity(Gravity.CENTER);
       return textView;
    }
    
    private TextView createLeftView() {
           TextView  textView = new TextView(mActivity);
           textView.setText("全选" );
           textView.setTextSize(14);
           textView.setTextColor(getResources().getColor(R.color.white));
           textView.setGravity(Gravity.CENTER);
           return textView;
        }
    /**
     * In multi mode, Back leaves multi mode and returns true so the dialog stays open. Any other
     * key, or Back outside multi mode, goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value ;
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && isMultiChooseMode) {
			value = true;
			exitMultiMode();
		}else {
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}
    
    /**
     * Undoes multiChoose: clears checks before turning choice mode off, restores the header width
     * and padding, and puts back the normal labels, title and go-back button.
     */
    private void exitMultiMode(){
    	isMultiChooseMode=false;
    	mChoosenPayments.clear();
    	mLsvResult.clearChoices();
    	mLsvResult.setChoiceMode(ListView.CHOICE_MODE_NONE);
    	mPaymentAdapter.setMultiMode(false);
    	
    	houseView.setEms(5);
        houseView.setPadding(0, 0, 0, 0);
        nameView.setPadding(0, 0, 0, 0);
    	
    	mBtnMultiChoose.setText("多选");
    	mTextTitleRight.setText("代缴记录");
    	mBtnTitleLeft.setVisibility(View.GONE);
    	btnGoBack.setVisibility(View.VISIBLE);
        setTitle(R.string.agent_payment_title);
    }
    
	/**
	 * Turns on multiple choice in both the list and the adapter, widens and pads the header
	 * columns, and swaps the go-back button for the select-all button.
	 */
	private void multiChoose() {
		isMultiChooseMode=true;
		mLsvResult.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mPaymentAdapter.setMultiMode(true);
		
		houseView.setEms(6);
        houseView.setPadding(130, 0, 0, 0);
        nameView.setPadding(60, 0, 0, 0);
        
		mBtnMultiChoose.setText("缴费");
		mTextTitleRight.setText("取消");
		mBtnTitleLeft.setVisibility(View.VISIBLE);
        btnGoBack.setVisibility(View.GONE);
        setTitle("选择");
        mTextTitleLeft.setText("全选");
	}
	/**
	 * Collects checked positions and keeps only the first row for each LowUserId, so a tenant with
	 * several rooms is paid once. For example, if the checked rows are id 7 room 101, id 7 room
	 * 102 and id 9, the result is the room 101 row and the id 9 row. When the payment dialog
	 * closes, multi mode always ends, and the list reloads on result -1 or 1.
	 */
	private void multiPay(){
		SparseBooleanArray booleanArray = mLsvResult.getCheckedItemPositions();
	
		List<Integer> mPersonalIdList=new ArrayList<Integer>();
		for (int i = 0; i < mAgentPayments.size(); i++) {
			if (booleanArray.get(i)) {
				if (!mPersonalIdList.contains(mAgentPayments.get(i).getLowUserId())) {
					mPersonalIdList.add(mAgentPayments.get(i).getLowUserId());
					mChoosenPayments.add(mAgentPayments.get(i));
				}
				
			}
		}
		if (mChoosenPayments.size()>0) {
			new AgentExpenseDialog(mActivity,true,mChoosenPayments,mData.ServerId, mData.BuildId, mData.BuildName){
                protected void onDismissed(int resultCode, IntentData resultData){
                    super.onDismissed(resultCode, resultData);
                    exitMultiMode();
                    if (resultCode == -1){
                        syncAndLoadRecord();
                    }else if (resultCode == 1) {
                        syncAndLoadRecord();
                    }
                }
            }.show();
			
		}else{
			// If nothing is checked, only a prompt is shown and multi mode stays on.
			mActivity.showToastDialog("请选择至少一个租客！");
		}
	}
	
    /**
     * The building all queries use. It is valid only with a non-empty server id and a building id
     * above 0, so building id 0 or a missing server id counts as no building; clear() returns it
     * to that invalid state.
     */
    private class BuildData {
        public String ServerId;
        public int BuildId;
        public String BuildName;

        public boolean isValid() {
            return !TextUtils.isEmpty(ServerId) && BuildId > 0;
        }

        public void clear() {
            ServerId = null;
            BuildId = 0;
            BuildName = null;
        }
    }
}
