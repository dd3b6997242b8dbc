package com.renteria.view.expenses_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.message.Msg5008B.BillRecord;
import com.renteria.unit.DataTable;
import com.renteria.view.common.ToastDialog;
import com.renteria.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * 李房东 (building 2, 幸福家园) on 费用 → 对他人缴卡管理费: picks 刘租客 from the renter list, pays her
 * card fee through WeChat (the stand-in's user cancels, so the order stays unpaid), and looks at
 * the payments made.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentPaymentDialogTest
{
	/** 李房东's seeded payment for 刘租客. */
	private static final String PAID = "202611010930000001";

	private MainActivity mActivity;

	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void landlordPaysThreeMonthsForARenterAndWeChatAnswersUnpaid() throws Exception
	{
		// The renter list shows 刘租客 with her authorisation's expiry, which MA 0x1C answers.
		AgentPaymentDialog payments = openAgentPayment();
		ListView list = AppDriver.findChild(payments.findViewById(R.id.lsvResult), ListView.class);
		View[] row = { null };
		AppDriver.waitFor(() -> (row[0] = rowOf(list, "刘租客")) != null);
		assertEquals("2027-12-31", ((TextView) row[0].findViewById(R.id.tvTime)).getText().toString());
		int position = list.getPositionForView(row[0]);
		list.performItemClick(row[0], position, position);

		AgentExpenseDialog expense = AppDriver.top(mActivity, AgentExpenseDialog.class);
		assertEquals("201", ((TextView) expense.findViewById(R.id.tvRoom)).getText().toString());
		expense.findViewById(R.id.cb_m3).performClick();
		Button pay = (Button) expense.findViewById(R.id.btnOk);
		assertEquals("房东代付（¥15）", pay.getText().toString());
		pay.performClick();

		// The WeChat stand-in starts the app's pay entry as WeChat would, with the user's answer.
		Intent[] wechat = { null };
		AppDriver.waitFor(() -> {
			Intent next = wechat[0] == null ? shadowOf(mActivity).getNextStartedActivity() : null;
			if (next != null && WXPayEntryActivity.class.getName().equals(next.getComponent().getClassName()))
				wechat[0] = next;
			return wechat[0] != null;
		});
		Robolectric.buildActivity(WXPayEntryActivity.class, wechat[0]).create();
		AppDriver.waitFor(() -> "您取消了支付！".equals(toast()));

		DataTable order = AppDriver.sql("SELECT O.OrderNO, O.Amount, O.PayType, I.PersonnelID, I.ExtensionAmount FROM PayOrder O"
				+ " JOIN PayOrderItem I ON I.OrderNO = O.OrderNO WHERE O.PayerPhoneNO = '13800000002' AND O.TradeState = 'NOTPAY'");
		assertEquals(1, order.count());
		assertEquals("1500", order.getRow(0).get("Amount"));
		assertEquals("2", order.getRow(0).get("PayType"));
		assertEquals("1002", order.getRow(0).get("PersonnelID"));
		assertEquals("3", order.getRow(0).get("ExtensionAmount"));
		// 代缴记录 lists what was paid, not the cancelled order.
		assertEquals(-1, position(records(payments), order.getRow(0).get("OrderNO")));
	}

	@Test
	public void landlordOpensAPaymentFromTheRecords() throws Exception
	{
		ListView list = records(openAgentPayment());
		int seeded = position(list, PAID);
		list.performItemClick(null, seeded, seeded);

		AgentRecordDetailDialog detail = AppDriver.top(mActivity, AgentRecordDetailDialog.class);
		AppDriver.waitFor(() -> PAID.equals(((TextView) detail.findViewById(R.id.tvListNo)).getText().toString()));
		assertEquals("1", ((TextView) detail.findViewById(R.id.tvNum)).getText().toString());
		assertEquals("6", ((TextView) detail.findViewById(R.id.tvMonth)).getText().toString());
		assertEquals("幸福家园", ((TextView) detail.findViewById(R.id.tvBuild)).getText().toString());
	}

	private AgentPaymentDialog openAgentPayment() throws Exception
	{
		mActivity = AppDriver.login("13800000002", "123456");
		ViewGroup tabs = mActivity.findViewById(R.id.mainTabHead);
		tabs.getChildAt(2).performClick();
		View other = mActivity.findViewById(R.id.btnOtherAmount);
		AppDriver.waitFor(other::isShown);
		other.performClick();
		return AppDriver.top(mActivity, AgentPaymentDialog.class);
	}

	/** Opens 代缴记录 from the payment page; answers its list once it shows the seeded payment. */
	private ListView records(AgentPaymentDialog payments) throws Exception
	{
		payments.findViewById(R.id.btnTitleSubmit).performClick();
		AgentRecordDialog records = AppDriver.top(mActivity, AgentRecordDialog.class);
		ListView list = AppDriver.findChild(records.findViewById(R.id.lsvResult), ListView.class);
		AppDriver.waitFor(() -> position(list, PAID) >= 0);
		return list;
	}

	/** Where the list holds the record of this order, -1 when it does not. */
	private static int position(ListView list, String orderNo)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof BillRecord && orderNo.equals(((BillRecord) list.getAdapter().getItem(i)).getOrderNO()))
				return i;
		return -1;
	}

	/** The list's row showing this renter, if any. */
	private static View rowOf(ListView list, String name)
	{
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView text = list.getChildAt(i).findViewById(R.id.tvName);
			if (text != null && name.equals(text.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	/** The text of the toast on screen, if any. */
	private String toast()
	{
		ToastDialog toast = AppDriver.find(mActivity.getWindow().getDecorView(), ToastDialog.class);
		return toast == null ? null : ((TextView) toast.findViewById(R.id.txvDescribe)).getText().toString();
	}
}
