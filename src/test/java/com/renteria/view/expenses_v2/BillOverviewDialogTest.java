/*
 * Exercises the landlord's bill overview: this month's income per building, a building's paid and
 * unpaid room lists, billing an unpaid room for the next month, editing room rents, and a preview
 * of every building's income by month. openBillOverview() logs in, opens the third tab and taps
 * the rent-bill print button. buildRow() waits until a building's row has fees loaded.
 * openBuilding() opens that building and waits until its paid list and its tab count agree. Shown
 * amounts are checked against worked fee sums, and saved rows are read back by SQL.
 */
package com.renteria.view.expenses_v2;

import static com.renteria.AppDriver.sql;
import static com.renteria.AppDriver.top;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.unit.DataTable;
import com.renteria.unit.LoginHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * 王房东 (building 1, 阳光公寓) on 费用 → 打印租房费用账单: this month's income, a building's bills,
 * billing a room, and the rent of each room. Room 102 (赵六) has this month's bill in the seed.
 */
@RunWith(RobolectricTestRunner.class)
public class BillOverviewDialogTest
{
	/**
	 * Set by openBillOverview(), so each test has to call it, directly or through openBuilding,
	 * before it looks up a dialog on top of the activity.
	 */
	private MainActivity mActivity;

	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void showsTheMonthsIncomeAndTheBilledRoomOfABuilding() throws Exception
	{
		BillOverviewDialog overview = openBillOverview();
		ListView builds = (ListView) overview.findViewById(R.id.lsvResult);
		View row = buildRow(builds, "阳光公寓");
		// rent 1200, water (120 - 112) × 5 + power (3400 - 3300) × 1.2, internet 50
		assertEquals("1410.0", text(row, R.id.txvTotalFee));
		// The water field holds water and power together, 40 + 120 = 160, and the total adds them
		// up as 1200 + 160 + 50 = 1410.
		assertEquals("1200.0", text(row, R.id.txvRentFee));
		assertEquals("160.0", text(row, R.id.txvWaterFee));
		assertEquals("50.0", text(row, R.id.txvOtherFee));

		BillOverviewByBuildDialog bills = openBuilding(builds);
		ListView paid = (ListView) bills.findViewById(R.id.lsvPaidResult);
		// bill stays null if room 102 is not on the paid list, and the text lookup below then
		// fails with an exception.
		View bill = null;
		for (int i = 0; i < paid.getAdapter().getCount(); i++)
			if ("102".equals(((HouseBillInfo) paid.getAdapter().getItem(i)).HouseName))
				bill = paid.getAdapter().getView(i, null, paid);
		assertEquals("赵六", text(bill, R.id.txvUserName));
		// The list row shows the total with a currency sign, while the detail view below shows it
		// with two decimals.
		assertEquals("￥1410.0", text(bill, R.id.txvTotalAmount));
		bill.findViewById(R.id.layoutItem).performClick();
		HouseBillDetailViewDialog view = top(mActivity, HouseBillDetailViewDialog.class);
		assertEquals("赵六", text(view, R.id.txvName));
		assertEquals("1410.00", text(view, R.id.txvTotal));
	}

	@Test
	public void billsAnUnpaidRoomForNextMonthWhichThenShowsAsPaid() throws Exception
	{
		BillOverviewByBuildDialog bills = openBuilding((ListView) openBillOverview().findViewById(R.id.lsvResult));
		Button btnPaid = (Button) bills.findViewById(R.id.btnPaid);
		// Steps the building to the next month, which has no bills yet, so the paid tab has to
		// read zero rooms while the unpaid list has loaded.
		bills.findViewById(R.id.txvNext).performClick();
		ListView unpaid = (ListView) bills.findViewById(R.id.lsvUnpaidResult);
		AppDriver.waitFor(() -> "已收租（0间）".equals(btnPaid.getText().toString()) && unpaid.getAdapter().getCount() > 0);

		// Room 101 (张租客): its cell in its floor's grid.
		GridView grid = (GridView) unpaid.getAdapter().getView(0, null, unpaid).findViewById(R.id.gdvItems);
		int cell = 0;
		// The loop stops at the cell whose text is "101"; if no such cell exists it runs past the
		// grid and fails.
		while (!"101".equals(((TextView) grid.getAdapter().getView(cell, null, grid)).getText().toString()))
			cell++;
		grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);

		HouseDetailDialog detail = top(mActivity, HouseDetailDialog.class);
		AppDriver.waitFor(() -> "张租客".equals(text(detail, R.id.txvUserName)));
		// Room 101's configured rent is 1500, as set in the seed and checked again by the rent
		// test.
		assertEquals("1500.0", text(detail, R.id.edtRent));
		// this month's readings of the water and power meters (their first bill: from 0)
		ViewGroup fees = (ViewGroup) detail.findViewById(R.id.layoutCustomFee);
		((EditText) fees.getChildAt(0).findViewById(R.id.edtEnd)).setText("10");
		((EditText) fees.getChildAt(1).findViewById(R.id.edtEnd)).setText("200");
		detail.findViewById(R.id.btnOk).performClick();

		HouseBillDetailViewDialog view = top(mActivity, HouseBillDetailViewDialog.class);
		// 1500 + 10 × 5 + 200 × 1.2 + 50
		assertEquals("1840.00", text(view, R.id.txvTotal));
		// The bill number is read before the dismiss, because afterwards the paid tab goes from 0
		// to 1 room.
		String billNo = text(view, R.id.txvNo);
		view.dismiss();
		AppDriver.waitFor(() -> "已收租（1间）".equals(btnPaid.getText().toString()));

		DataTable row = sql(String.format("SELECT RoomId, Duration FROM BillInfo WHERE BillId = '%s'", billNo));
		// The only room billed in this test is 101, which is stored as RoomId 1.
		assertEquals("1", row.getRow(0).get("RoomId"));
		Calendar next = Calendar.getInstance();
		next.setTime(LoginHelper.getServerTime());
		next.add(Calendar.MONTH, 1);
		// Duration is the next month as year then two-digit month, taken from the server time;
		// Calendar.add carries a month 12 over to month 1 of the following year.
		assertEquals(String.format("%tY%<tm", next), row.getRow(0).get("Duration"));
	}

	@Test
	public void setsTheRentOfARoom() throws Exception
	{
		BillOverviewDialog overview = openBillOverview();
		// The title submit button opens the fee configuration for the building.
		overview.findViewById(R.id.btnTitleSubmit).performClick();
		BuildFeeConfigDialog config = top(mActivity, BuildFeeConfigDialog.class);
		AppDriver.waitFor(() -> "阳光公寓".equals(text(config, R.id.txvBuild)));
		config.findViewById(R.id.btnRent).performClick();
		ListView rents = (ListView) config.findViewById(R.id.lsvRent);
		// House id 2 is room 102, whose rent starts at 1200.
		AppDriver.waitFor(() -> rent(rents, 2) == 1200.0);

		config.findViewById(R.id.btnChgRent).performClick();
		RentFeeConfigEditDialog edit = top(mActivity, RentFeeConfigEditDialog.class);
		ListView floors = (ListView) edit.findViewById(R.id.lsvItems);
		AppDriver.waitFor(() -> rent(floors, 2) == 1200.0);
		// room 102's field on the first floor's row
		ListView rooms = (ListView) floors.getAdapter().getView(0, null, floors).findViewById(R.id.lsvItems);
		for (int i = 0; i < rooms.getAdapter().getCount(); i++)
		{
			View room = rooms.getAdapter().getView(i, null, rooms);
			if ("102".equals(text(room, R.id.txvName)))
				((EditText) room.findViewById(R.id.edtValue)).setText("1300");
		}
		edit.findViewById(R.id.btnOk).performClick();

		// the saved rents are loaded again once the edit closes
		AppDriver.waitFor(() -> rent(rents, 2) == 1300.0 && edit.getParent() == null);
		// Room 1 keeps 1500; the delta of 0 demands an exact match.
		assertEquals(1500.0, rent(rents, 1), 0);
		// The saved rent for RoomId 2 is read back as text.
		assertEquals("1300.0", sql("SELECT Rent FROM BillRoomRent WHERE RoomId = 2").getRow(0).get("Rent"));
	}

	@Test
	public void previewsTheMonthsIncomeOfEveryBuildingAndStepsMonths() throws Exception
	{
		BillOverviewDialog overview = openBillOverview();
		// Waits for the building's fees to load, so that the preview opens with this month's
		// totals.
		buildRow((ListView) overview.findViewById(R.id.lsvResult), "阳光公寓");
		overview.findViewById(R.id.txvFeeTotalTip).performClick();
		BuildFeePreviewAllDialog preview = top(mActivity, BuildFeePreviewAllDialog.class);
		ListView builds = (ListView) preview.findViewById(R.id.lsvItems);
		assertEquals("1410.0", text(builds, R.id.txvTotalIncome));
		Calendar month = Calendar.getInstance();
		// The expected heading comes from the device calendar, formatted as year 年 two-digit month
		// 月.
		assertEquals(String.format("%tY年%<tm月", month), text(preview, R.id.txvDate));

		// the list is not laid out again while a month loads, as the load fills its items
		preview.findViewById(R.id.txvPrev).performClick();
		// The month load runs as an async task, so pending tasks are finished before the heading
		// and totals are read.
		AppDriver.finishAsyncTasks();
		month.add(Calendar.MONTH, -1);
		assertEquals(String.format("%tY年%<tm月", month), text(preview, R.id.txvDate));
		// The previous month has no bills, so its total is 0.0; stepping forward again brings back
		// 1410.0.
		assertEquals("0.0", text(builds, R.id.txvTotalIncome));
		preview.findViewById(R.id.txvNext).performClick();
		AppDriver.finishAsyncTasks();
		assertEquals("1410.0", text(builds, R.id.txvTotalIncome));
	}

	/** A room's rent on a list of floors, or -1 while it is not listed. */
	private static double rent(ListView floors, int houseId)
	{
		for (int i = 0; i < floors.getAdapter().getCount(); i++)
		{
			CustomFeeInfo room = ((RentFeeConfigItem) floors.getAdapter().getItem(i)).getItem(houseId);
			if (room != null)
				return room.getPrice();
		}
		return -1;
	}

	private BillOverviewDialog openBillOverview() throws Exception
	{
		mActivity = AppDriver.login("13800000001", "123456");
		ViewGroup tabs = mActivity.findViewById(R.id.mainTabHead);
		// The fees tab is taken by its position among the tab heads, the third child.
		tabs.getChildAt(2).performClick();
		View print = mActivity.findViewById(R.id.btnRentBillPrint);
		// The print button is only tapped once the fees tab shows it.
		AppDriver.waitFor(print::isShown);
		print.performClick();
		return top(mActivity, BillOverviewDialog.class);
	}

	private View buildRow(ListView builds, String name) throws InterruptedException
	{
		// The lambda cannot assign a local variable, so the row is kept in a one-element array.
		// When several rows match, the last one wins.
		View[] row = { null };
		AppDriver.waitFor(() -> {
			ListAdapter adapter = builds.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				if (name.equals(((BuildFeeStatistics) adapter.getItem(i)).getBuildName()) && !((BuildFeeStatistics) adapter.getItem(i)).getFeeMap().isEmpty())
					row[0] = adapter.getView(i, null, builds);
			return row[0] != null;
		});
		return row[0];
	}

	private BillOverviewByBuildDialog openBuilding(ListView builds) throws Exception
	{
		buildRow(builds, "阳光公寓");
		// Clicks each row named after the building, passing its position both as position and as
		// id.
		for (int i = 0; i < builds.getAdapter().getCount(); i++)
			if ("阳光公寓".equals(((BuildFeeStatistics) builds.getAdapter().getItem(i)).getBuildName()))
				builds.performItemClick(null, i, i);
		BillOverviewByBuildDialog bills = top(mActivity, BillOverviewByBuildDialog.class);
		// loaded once room 102's bill is on the paid list and counted on its tab
		ListView paid = (ListView) bills.findViewById(R.id.lsvPaidResult);
		Button btnPaid = (Button) bills.findViewById(R.id.btnPaid);
		// Loading is done once the paid list has items and the tab matches its count; one paid
		// bill, for example, must read 已收租（1间）.
		AppDriver.waitFor(() -> paid.getAdapter().getCount() > 0
				&& btnPaid.getText().toString().equals(String.format("已收租（%d间）", paid.getAdapter().getCount())));
		return bills;
	}

	private static String text(View parent, int id)
	{
		// Throws if the id is missing under the parent or is not a TextView, which fails the
		// calling test.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
