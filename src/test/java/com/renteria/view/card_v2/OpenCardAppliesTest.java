/*
 * Repeats the card-request flow for the card_v2 OpenCardApplies. A renter account scans building 1
 * with the card package's helper, reads a card and confirms. The landlord then agrees to the
 * request and opens the card in room 101 on the first floor. Here the dialog is built without a
 * building list and no database rows are checked; success is the toast and the request leaving the
 * list.
 */
package com.renteria.view.card_v2;

import static com.renteria.AppDriver.activity;
import static com.renteria.AppDriver.choose;
import static com.renteria.AppDriver.inRow;
import static com.renteria.AppDriver.loginByMessage;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.texts;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;

import android.widget.ListView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.card.ReadCardDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenCardAppliesTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	/** 郑租客 applies for a card at building 1 with 我的 → 扫一扫; 王房东 agrees in the list of his buildings' applies. */
	@Test
	public void theLandlordAgreesToAnApplyAndOpensItsCard() throws Exception
	{
		MainActivity renter = AppDriver.login("13800000011", "123456");
		// Fully qualified, because this package has its own OpenCardAppliesTest.
		ReadCardDialog read = com.renteria.view.card.OpenCardAppliesTest.scanBuilding1(renter);
		tap(read.findViewById(R.id.btnReadCard));
		tap(top(renter, QuestionDialog.class).findViewById(R.id.btnOk));
		waitFor(() -> !read.isShown());
		AppDriver.logout();

		loginByMessage("13800000001", "123456");
		BaseActivity landlord = activity();
		// Unlike the card package's version, no building list is passed to the constructor.
		OpenCardApplies applies = new OpenCardApplies(landlord);
		applies.show();
		ListView list = applies.findViewById(R.id.lsvResult);
		String text = "租客【13800000011】申请开卡！";
		tap(inRow(list, text, R.id.btnAgree));
		OpenCardFromApply open = top(landlord, OpenCardFromApply.class);
		choose(landlord, open.findViewById(R.id.edtFloor), "一楼");
		choose(landlord, open.findViewById(R.id.edtRoom), "101");
		tap(open.findViewById(R.id.btnOk));
		waitFor(() -> shows(landlord, "开卡成功！"));
		// The request text disappearing confirms the list was refreshed after the card was opened.
		waitFor(() -> !texts(list).contains(text));
	}
}
