package com.renteria.view.card;

import static com.renteria.AppDriver.SERVER_ID;
import static com.renteria.AppDriver.TABLES;
import static com.renteria.AppDriver.activity;
import static com.renteria.AppDriver.choose;
import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.loginByMessage;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.texts;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.message.AreaInfo;
import com.renteria.unit.DataTable;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.qrcode.QrBuildInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OpenCardAppliesTest
{
	private static final String APPLY = "SELECT ID, CardNo, State FROM SetCardRequestInfo WHERE TenantPhoneNO = '13800000007' ORDER BY ID DESC";

	@After
	public void logout()
	{
		ConnectHelper.logout();
	}

	@Test
	public void aRenterAppliesWithTheCardOnTheReaderAndTheLandlordOpensIt() throws Exception
	{
		loginByMessage("13800000007", "123456");
		BaseActivity activity = activity();
		QrBuildInfo building = new QrBuildInfo().setServerId(SERVER_ID).setBuildId(1).setBuildName("阳光公寓").setFloorCount(2)
				.setHouseId(2).setHouseName("102").setExpiredTime(new Date(System.currentTimeMillis() + 7 * 86400000L)).setLanlordAccount("13800000001");
		ReadCardDialog read = new ReadCardDialog(activity, building);
		read.show();
		tap(read.findViewById(R.id.btnReadCard));
		tap(top(activity, QuestionDialog.class).findViewById(R.id.btnOk));
		waitFor(() -> !read.isShown());
		DataTable.DataRow apply = firstRow(APPLY);
		String cardNo = apply.get("CardNo");
		assertEquals(Integer.valueOf(1), apply.getInteger("State", 0));
		ConnectHelper.logout();

		loginByMessage("13800000001", "123456");
		BaseActivity landlord = activity();
		AreaInfo build = new AreaInfo().setServerId(SERVER_ID).setId(1).setName("阳光公寓").setFloorCount(2);
		OpenCardApplies applies = new OpenCardApplies(landlord, Collections.singletonList(build));
		applies.show();
		ListView list = applies.findViewById(R.id.lsvResult);
		String text = "租客【13800000007】申请开卡！";
		waitFor(() -> texts(list).contains(text));
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				tap(list.getChildAt(i).findViewById(R.id.btnAgree));
		OpenCardFromApply open = top(landlord, OpenCardFromApply.class);
		choose(landlord, open.findViewById(R.id.edtFloor), "一楼");
		choose(landlord, open.findViewById(R.id.edtRoom), "102");
		tap(open.findViewById(R.id.btnOk));
		waitFor(() -> shows(landlord, "开卡成功！"));
		waitFor(() -> !texts(list).contains(text));

		assertEquals(Integer.valueOf(-1), firstRow(APPLY).getInteger("State", 0));
		DataTable.DataRow card = firstRow("SELECT A.FullName, A.PhoneNo, P.RoomID FROM MJPersonelCardInfo@" + TABLES + " C"
				+ " JOIN MJAreaAuthorInfo@" + TABLES + " A ON A.PersonnelID = C.PersonnelID AND A.AreaID = 1"
				+ " JOIN PersonnelRoomInfo@" + TABLES + " P ON P.UserID = C.PersonnelID WHERE C.CardNo = " + cardNo);
		assertEquals("吴租客", card.get("FullName"));
		assertEquals("13800000007", card.get("PhoneNo"));
		assertEquals(Integer.valueOf(2), card.getInteger("RoomID", 0));
	}
}
