package com.renteria.view.build_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000051;
import com.renteria.unit.DataTable;
import com.renteria.view.base.DismissView;
import com.renteria.view.navigation.ContactsAdapter;
import com.renteria.view.user.ContactsDetailDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class EditContactsItemDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theLandlordGivesARenterANewPhoneNumber() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000001", "123456");
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		tabs.getChildAt(1).performClick();
		AppDriver.waitFor(() -> position(activity, "赵六") >= 0);
		contacts(activity).performItemClick(null, position(activity, "赵六"), 0);
		AppDriver.waitFor(() -> find(activity.getWindow().getDecorView(), ContactsDetailDialog.class) != null);
		ContactsDetailDialog detail = find(activity.getWindow().getDecorView(), ContactsDetailDialog.class);

		detail.findViewById(R.id.btnEdit).performClick();
		AppDriver.waitFor(() -> find(activity.getWindow().getDecorView(), EditContactsItemDialog.class) != null);
		EditContactsItemDialog edit = find(activity.getWindow().getDecorView(), EditContactsItemDialog.class);
		((EditText) edit.findViewById(R.id.edtPhoneNo)).setText("13700000016");
		Thread.sleep(DismissView.OnOneClick.VALID_CLICK_INTERVAL);
		edit.findViewById(R.id.btnOk).performClick();
		AppDriver.waitFor(() -> !edit.isShown());
		assertNotNull(findText(activity.getWindow().getDecorView(), "修改电话号码成功！"));
		assertEquals("137 0000 0016", ((TextView) detail.findViewById(R.id.txvPhoneNo)).getText().toString());

		CompletableFuture<MessageBag> reply = new CompletableFuture<>();
		ConnectHelper.sendMessage(new MAMsg0x00000051("3F2504E0-4F89-11D3-9A0C-0305E82C3301",
				"SELECT v_String FROM ObjectExtData WHERE nID = 1003 AND nClassID = 58 AND strFieldName = 'NotifyPhoneNumber'") {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				reply.complete(backBag);
				return true;
			}
		});
		AppDriver.waitFor(reply::isDone);
		assertEquals("13700000016", ((DataTable) reply.get().getValue(1)).getRow(0).get("v_String"));
	}

	/** Where the renter stands in the contacts list, -1 when not there. */
	private static int position(MainActivity activity, String userName)
	{
		ListView contacts = contacts(activity);
		if (contacts == null)
			return -1;
		ContactsAdapter adapter = (ContactsAdapter) contacts.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (userName.equals(adapter.getItem(i).UserName))
				return i;
		return -1;
	}

	/** The list inside the contacts page's TipListView. */
	private static ListView contacts(MainActivity activity)
	{
		View tip = activity.findViewById(R.id.lsvResult);
		return tip == null ? null : find(tip, ListView.class);
	}

	private static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view) && view.isShown())
			return type.cast(view);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static TextView findText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
			return (TextView) view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
