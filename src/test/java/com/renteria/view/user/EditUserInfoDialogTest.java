package com.renteria.view.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.unit.DataTable;
import com.renteria.view.base.DismissView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditUserInfoDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void aRenterChangesHisAddressWithHisIdCardPhotoKept() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000010", "123456");
		View decor = activity.getWindow().getDecorView();
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		AppDriver.waitFor(() -> activity.findViewById(R.id.btnChgInfo) != null && activity.findViewById(R.id.btnChgInfo).isShown());
		activity.findViewById(R.id.btnChgInfo).performClick();

		AppDriver.waitFor(() -> find(decor, EditUserInfoDialog.class) != null);
		EditUserInfoDialog edit = find(decor, EditUserInfoDialog.class);
		// the ID card photo kept in the bucket is downloaded and shown
		AppDriver.waitFor(() -> edit.findViewById(R.id.imgIdCardTip).getVisibility() == View.GONE);
		assertEquals("孙租客", ((TextView) edit.findViewById(R.id.edtName)).getText().toString());
		((EditText) edit.findViewById(R.id.edtAddress)).setText("江苏省南京市玄武区中山路18号");
		Thread.sleep(DismissView.OnOneClick.VALID_CLICK_INTERVAL);
		edit.findViewById(R.id.btnOk).performClick();
		AppDriver.waitFor(() -> !edit.isShown());
		assertNotNull(findText(decor, "详细信息设置成功！"));

		CompletableFuture<MessageBag> reply = new CompletableFuture<>();
		ConnectHelper.sendMessage(new MAMsg0x00000011(1, "SELECT strUserName, strAddress FROM UserInfo WHERE strPhoneNo = '13800000010'") {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				reply.complete(backBag);
				return true;
			}
		});
		AppDriver.waitFor(reply::isDone);
		DataTable.DataRow row = ((DataTable) reply.get().getValue(1)).getRow(0);
		assertEquals("江苏省南京市玄武区中山路18号", row.get("strAddress"));
		assertEquals("孙租客", row.get("strUserName"));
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
