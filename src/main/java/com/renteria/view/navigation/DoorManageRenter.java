/*
 * Builds the renter's door page with two pagers, one of buildings and one of the doors the renter
 * can operate, which UsableDoorsHelper fills. Showing the page first loads the cached door list
 * for the logged-in phone number, then asks the helper to reload when connected. The helper's
 * onReset result and the landlord-lookup result are both posted to mMsgHandler and applied in
 * onHandleMessage. Whenever the door list is replaced, the door pager jumps to the first door of
 * the selected building. Tapping a door asks the helper to open it, and the message button looks
 * up the building's landlords and opens a chat.
 */
package com.renteria.view.navigation;

import android.os.Message;
import android.view.View;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.notify.push.ChatDialog;
import com.renteria.unit.DataTable;
import com.renteria.unit.DoorItem;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.build.BuildAdapter;
import com.renteria.view.build.DoorAdapter;
import com.renteria.view.build.DoorLayout;
import com.renteria.view.build.UsableDoorsHelper;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.common.ValueText;
import com.renteria.view.common.ValueTextAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

//租客门禁管理
public class DoorManageRenter extends NavigationPageView{

	private static final String TAG = DoorManageRenter.class.getSimpleName();

	/**
	 * Message codes handled in onHandleMessage. The payload travels in msg.obj: a List<ValueText>
	 * for WHAT_SHOW_CHAT and a Collection<DoorItem> for WHAT_LOAD_DATA_END.
	 */
	private static final int WHAT_SHOW_CHAT = 2;//显示聊天窗口
	private static final int WHAT_LOAD_DATA_END = 3;//加载可操作的门数据
	
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick(){

		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);
			
			switch(v.getId()){
			case R.id.btnMessage:
				// With no buildings there is nothing to look up, so the query is skipped; lookup
				// errors are only logged.
				if(mBuildAdapter.getCount() > 0){
					try {
						AreaInfo curBuildInfo = mBuildAdapter.getItem(mBuildView.position());
						findLandlort(curBuildInfo);
					} catch (Exception e) {
						L.e(TAG, e);
					}
				}
				break;
			}
		}
		
	};

	private UsableDoorsHelper.IDoorInfoChangedListener mDoorListener = new UsableDoorsHelper.IDoorInfoChangedListener() {

		@Override
		public void onStateChanged(DoorItem... state) {}

		@Override
		public void onReset(Collection<DoorItem> collect) {
			// The new collection is not applied here; it is posted as WHAT_LOAD_DATA_END and
			// handled in onHandleMessage.
			mMsgHandler.sendMessage(WHAT_LOAD_DATA_END, collect);
		}

		@Override
		public void onError(String message) {
			// No toast is shown once the page is dismissed.
			if(!isDismiss())
				mActivity.showToastDialog("刷新门列表失败，%s！", message);
		}
	};

	private DoorAdapter.OnItemClickListener mDoorClick = new DoorAdapter.OnItemClickListener() {
		
		@Override
		public void onClick(DoorItem item) {
			mDoorsHelper.tryOpenDoor(item, null);
		}
	};
	
	private DoorLayout mBuildView;
	private BuildAdapter mBuildAdapter;
	
	private DoorLayout mDoorsView;
	private DoorAdapter mDoorsAdapter;
	private UsableDoorsHelper mDoorsHelper;
	
	public DoorManageRenter(BaseActivity parentActivity, List<AreaInfo> infos) {
		super(parentActivity, R.layout.page_door_manage_renter, R.layout.button_navigation_home);

		mBuildView = (DoorLayout)findViewById(R.id.vpgColDoor);
		mDoorsView = (DoorLayout)findViewById(R.id.dvpOpenDoor);
		View btnMessage = findViewById(R.id.btnMessage);
		btnMessage.setOnClickListener(mOnClick);
		
		mBuildAdapter = new BuildAdapter(parentActivity);
		mBuildAdapter.updateData(infos);
		mBuildView.setAdapter(mBuildAdapter);
		
		mDoorsAdapter = new DoorAdapter(mActivity);
		mDoorsAdapter.setDoorClickListener(mDoorClick);
		mDoorsView.setAdapter(mDoorsAdapter);

		mDoorsHelper = new UsableDoorsHelper(mActivity, mDoorListener);
	}

	@Override
	public CharSequence getTitle() {
		return mActivity.getString(R.string.main_entrance_guard);
	}
	
	//查找房东
	private void findLandlort(AreaInfo buildInfo){
		if(buildInfo != null){
			// The callback closes this progress dialog before it looks at the result, so it closes
			// on both error and success.
			mActivity.showProgressDialog("正在查询房东帐号...");
			final String serverId = buildInfo.getServerId();
			
			// Keeps users whose nType has the bit of value 2 set and who have a phone number,
			// limited to this building's server guid and to a scope BuildingID of 0 or this
			// building's id. Each row gives UserName and PhoneNo.
			FormatBuilder sql = new FormatBuilder("SELECT strUserName UserName,strPhoneNo PhoneNo");
			sql.append(" FROM UserInfo LEFT JOIN LandlordManageScope ON [Index] = LandlordID");
			sql.append(" WHERE (nType & %d) = %d", 2, 2);
			sql.append(" AND NOT strPhoneNo IS NULL");
			sql.append(" AND LowLayerServiceGuid = '%s'", serverId);
			sql.append(" AND (BuildingID = 0 OR BuildingID = %d)", buildInfo.getId());
			
			MAMsg0x00000011 msg = new MAMsg0x00000011(1, sql.toString()){

				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {
					mActivity.closeProgressDialog();
					
					if(backBag.isError()){
						mActivity.showToastDialog("查询房东帐号失败，%s！", backBag.getResultDescribe(serverId));
					}else{
						DataTable dt = (DataTable)backBag.getValue(1);
						
						if(dt.isEmpty()){
							mActivity.showToastDialog("未查询到房东帐号！");
						}else{
							List<ValueText> landlorts = new ArrayList<ValueText>();
							
							for(int index=0; index < dt.count(); index++){
								DataTable.DataRow row = dt.getRow(index);
								String phoneNo = row.get("PhoneNo");
								String userName = row.get("UserName");
								
								// Users with an empty name are listed under their phone number, so
								// every entry has display text.
								if(AccountDetailInfo.isEmptyUserName(userName))
									userName = phoneNo;
								
								// Each ValueText pairs the phone number, later used as the chat
								// account, with the display name.
								landlorts.add(new ValueText(phoneNo, userName));
							}
							
							// Opening the chat is deferred to onHandleMessage through mMsgHandler.
							mMsgHandler.sendMessage(WHAT_SHOW_CHAT, landlorts);
						}
					}
					
					return true;
				}
				
			};
			
			ConnectHelper.sendMessage(msg);
		}
	}
	
	//查找门列表中的位置
	private int findDoorPosition(Collection<DoorItem> collects){
		// Counts positions through the whole collection and keeps the index of the first door
		// whose build id matches the selected building. It returns -1 when there are no buildings,
		// no selected building or no match. Example: build ids [5, 7, 7] with building 7 selected
		// give 1.
		int itemIndex = -1;
		int foundIndex = -1;
		
		if(mBuildAdapter.getCount() > 0){
			AreaInfo curBuildInfo = mBuildAdapter.getItem(mBuildView.position());
			
			for(DoorItem item : collects){
				itemIndex ++;
				
				if(curBuildInfo != null && foundIndex < 0 && item.getBuildId() == curBuildInfo.getId())
					foundIndex = itemIndex;
			}
		}
		
		return foundIndex;
	}
	
	@Override
	protected void onHandleMessage(Message msg) {
		
		switch(msg.what){
		case WHAT_SHOW_CHAT:
			@SuppressWarnings("unchecked")
			List<ValueText> landlorts = (List<ValueText>)msg.obj;
			
			// A null or empty list returns at once and skips super.onHandleMessage. One landlord
			// opens the chat directly; several first open a picker.
			if(landlorts != null && landlorts.size() > 0){
				if(landlorts.size() > 1){
					ValueTextAdapter adapter = new ValueTextAdapter(mActivity);
					adapter.addAll(landlorts);
					
					MenuFullScreenDialog dialog = new MenuFullScreenDialog(mActivity){

						@Override
						protected void onDismissed(int resultCode, IntentData resultData) {
							super.onDismissed(resultCode, resultData);
							
							// The picked ValueText comes back as the result extras when the result
							// is RESULT_OK (-1).
							if(resultCode == -1){
								ValueText landlord = (ValueText)resultData.getExtras();
								// The value (the phone number) becomes the chat account, and the
								// full text becomes the dialog title.
								String otherAccount = landlord.getValue("");
								String title = landlord.getFullText();
								
								ChatDialog chatDlg = new ChatDialog(mActivity, otherAccount, title, -1);
								chatDlg.show();
							}
						}
						
					};
					
					dialog.setTitle("选择房东");
					dialog.setAdapter(adapter);
					dialog.show();
				}else{
					ValueText landlord = landlorts.get(0);
					String otherAccount = landlord.getValue("");
					String title = landlord.getFullText();
					
					ChatDialog chatDlg = new ChatDialog(mActivity, otherAccount, title, -1);
					chatDlg.show();
				}
			}else{
				return;
			}
			
			break;
		case WHAT_LOAD_DATA_END:
			@SuppressWarnings("unchecked")
			Collection<DoorItem> collects = (Collection<DoorItem>)msg.obj;
			// The position is computed from the incoming collection before the adapter update, and
			// it is applied only when a matching door exists; otherwise the pager keeps its place.
			int location = findDoorPosition(collects);
			
			mDoorsAdapter.updateData(collects);
			
			if(location >= 0)
				mDoorsView.position(location);
			break;
		}
		
		super.onHandleMessage(msg);
	}

	public void reload(){
		if(mDoorsHelper.canReload()){
			// The blocking progress dialog appears only when no doors are shown yet, so a cached
			// list stays usable during the refresh.
			if(mDoorsAdapter.getCount() == 0)
				mActivity.showProgressDialog("正在加载可操作的门列表...");
		
			mDoorsHelper.reload();
		}
	}
	
	@Override
	public void show() {
		super.show();
		
		try {//读取缓存中的门禁信息
			// Cached doors for the logged-in phone number are shown first. Any failure while
			// reading or applying them clears that cached entry.
			List<DoorItem> bufDoorItems = ShareDataHelper.readBufferDoorItem(mActivity, LoginHelper.getPhoneNo());
			int location = findDoorPosition(bufDoorItems);
			
			mDoorsAdapter.updateData(bufDoorItems);

			if(location >= 0)
				mDoorsView.position(location);
		} catch (Exception e) {
			ShareDataHelper.clearCollect(mActivity, LoginHelper.getPhoneNo());
		}
		
		// The network reload runs only when logged in; otherwise only the cached list shows.
		if(ConnectHelper.isLogin()){
			reload();
		}
		
	}
}
