/*
 * Builds the landlord's door-management page: a DoorLayout pager of buildings backed by
 * BuildAdapter, plus nine buttons that share one click listener. Each handler reads the building
 * at the pager's current position. Messaging, card opening and door opening launch their own
 * dialogs. The six renter-card actions open a QueryResultDialog that calls back into mOnAction to
 * filter rows and run the chosen action, and a successful action refreshes that dialog through the
 * shared mQueryDialog field.
 */
package com.renteria.view.navigation;

import android.view.View;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.message.AreaInfo;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.build.BuildAdapter;
import com.renteria.view.build.DoorLayout;
import com.renteria.view.build.OpenDoorLandlordDialog;
import com.renteria.view.card.OpenCardMenu;
import com.renteria.view.card.RenterCardActionDialog;
import com.renteria.view.common.ActionAdapter;
import com.renteria.view.common.ActionItem;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.common.QueryResultDialog;

import java.util.List;

//房东门禁管理
public class DoorManageLandlord extends NavigationPageView{

	private static final String TAG = DoorManageLandlord.class.getSimpleName();
	
	/**
	 * The last dialog opened by showQueryRenter; it is replaced on each call and is used only to
	 * refresh its list after a card action succeeds.
	 */
	private QueryResultDialog mQueryDialog;
	
	/**
	 * All nine buttons share this listener, and every branch finds the selected building through
	 * mColDoorsView.position().
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick(){

		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);
			
			AreaInfo curAreaInfo;
			
			switch(v.getId()){
			case R.id.btnMessage:
				// The message menu receives the whole building list and the current index, not
				// just the selected building.
				new MessageMenu(mActivity, mBuildAdapter.getDatas(), mColDoorsView.position()).show();
				break;
			case R.id.btnOpenCard://分户开卡
				curAreaInfo = mBuildAdapter.getItem(mColDoorsView.position());
				// Nothing happens when no building sits at the current position.
				if(curAreaInfo != null)
					new OpenCardMenu(mActivity, curAreaInfo).show();
				break;
			case R.id.btnContinueCard: showQueryRenter(R.string.card_action_defer); break;//办卡：续卡
			case R.id.btnOffCard: 	  showQueryRenter(R.string.card_action_off);    break;//办卡：销卡
			case R.id.btnOpenDoor:  //一键开门
				curAreaInfo = mBuildAdapter.getItem(mColDoorsView.position());
								// Unlike the card actions, door opening still proceeds without a
								// selected building and passes 0 as the id.
								new OpenDoorLandlordDialog(mActivity, curAreaInfo == null ? 0 : curAreaInfo.getId()).show();
				break;
			case R.id.btnPauseCard:   showQueryRenter(R.string.card_action_pause);   break;//办卡：停用卡片
			case R.id.btnResumeCard:  showQueryRenter(R.string.card_action_resume);  break;//办卡：启用卡片
			case R.id.btnReplaceCard: showQueryRenter(R.string.card_action_replace); break;//办卡：换卡
			case R.id.btnBackCard:    showQueryRenter(R.string.card_action_back);    break;//办卡：收回卡片
			}
		}
		
	};
	
	private ActionAdapter.OnActionListener mOnAction = new ActionAdapter.OnActionListener(){

		@Override
		public boolean onFilter(int actionResId, ActionItem actionItem) {
			// Returns true for defer, pause and replace when the item is disabled, for resume when
			// it is enabled, and for back when its card number is zero or less; off-card and any
			// other id give false.
			boolean isFilter = false;
			
			switch(actionResId){
			case R.string.card_action_defer://办卡：续卡
			case R.string.card_action_pause://办卡：停用卡片
			case R.string.card_action_replace://办卡：换卡
				isFilter = !actionItem.isEnabled();
				break;
			case R.string.card_action_resume://办卡：启用卡片
				isFilter = actionItem.isEnabled();
				break;
			case R.string.card_action_back://办卡：收回卡片
				isFilter = actionItem.getCardNo() <= 0;
				break;
			}
			
			return isFilter;
		}
		
		@Override
		public void onAction(int actionResId, ActionItem actionItem) {
			try {
				RenterCardActionDialog cardDlg = new RenterCardActionDialog(mActivity, actionItem, actionResId){
					
					@Override
					protected void onDismissed(int resultCode, IntentData resultData) {
						super.onDismissed(resultCode, resultData);
						
						// -1 is the value of Activity.RESULT_OK, so only a completed action
						// refreshes the query list; other results leave it as it is.
						if(resultCode == -1 && mQueryDialog != null)
							mQueryDialog.refresh();
					}
				};
				cardDlg.show();
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}

	};

	private DoorLayout mColDoorsView;
	private BuildAdapter mBuildAdapter;
	
	/**
	 * The order of infos sets the pager positions that the click handlers index into.
	 */
	public DoorManageLandlord(BaseActivity parentActivity, List<AreaInfo> infos) {
		super(parentActivity, R.layout.page_door_manage_landlord, R.layout.button_navigation_home);

		mColDoorsView = (DoorLayout)findViewById(R.id.vpgColDoor);
		
		View btnMessage = findViewById(R.id.btnMessage);
		View btnOpenCard = findViewById(R.id.btnOpenCard);
		View btnContinueCard = findViewById(R.id.btnContinueCard);
		View btnOffCard = findViewById(R.id.btnOffCard);
		View btnOpenDoor = findViewById(R.id.btnOpenDoor);
		View btnPauseCard = findViewById(R.id.btnPauseCard);
		View btnResumeCard = findViewById(R.id.btnResumeCard);
		View btnReplaceCard = findViewById(R.id.btnReplaceCard);
		View btnBackCard = findViewById(R.id.btnBackCard);
		
		btnMessage.setOnClickListener(mOnClick);
		btnOpenCard.setOnClickListener(mOnClick);
		btnContinueCard.setOnClickListener(mOnClick);
		btnOffCard.setOnClickListener(mOnClick);
		btnOpenDoor.setOnClickListener(mOnClick);
		btnPauseCard.setOnClickListener(mOnClick);
		btnResumeCard.setOnClickListener(mOnClick);
		btnReplaceCard.setOnClickListener(mOnClick);
		btnBackCard.setOnClickListener(mOnClick);
		
		mBuildAdapter = new BuildAdapter(parentActivity);
		mBuildAdapter.updateData(infos);
		mColDoorsView.setAdapter(mBuildAdapter);
	}

	@Override
	public CharSequence getTitle() {
		return mActivity.getString(R.string.main_entrance_guard);
	}
	
	//显示查询结果
	private void showQueryRenter(int actionResId){
		// When the current position has no building, no dialog opens and mQueryDialog keeps its
		// previous value.
		AreaInfo curBuildInfo = mBuildAdapter.getItem(mColDoorsView.position());
		if(curBuildInfo != null){
			mQueryDialog = new QueryResultDialog(mActivity, curBuildInfo, mOnAction, actionResId);
			mQueryDialog.show();
		}
	}
	
}
