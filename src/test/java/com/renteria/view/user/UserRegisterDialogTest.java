package com.renteria.view.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMessageHead;
import com.renteria.communication.phone.MAMsg0x00000004;
import com.renteria.stub.Backend;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.DismissView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class UserRegisterDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void aRenterChangesHisPasswordWithTheSmsCode() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000006", "123456");
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		AppDriver.waitFor(() -> activity.findViewById(R.id.btnChgPassword) != null && activity.findViewById(R.id.btnChgPassword).isShown());

		activity.findViewById(R.id.btnChgPassword).performClick();
		AppDriver.waitFor(() -> find(activity.getWindow().getDecorView(), UserRegisterDialog.class) != null);
		UserRegisterDialog dialog = find(activity.getWindow().getDecorView(), UserRegisterDialog.class);
		assertEquals(activity.getString(R.string.chgpsd_title), dialog.getTitle());
		((EditText) dialog.findViewById(R.id.edtPassword)).setText("654321");
		View getCode = dialog.findViewById(R.id.btnGetSecurityCode);
		getCode.performClick();
		AppDriver.waitFor(() -> !getCode.isEnabled());

		((EditText) dialog.findViewById(R.id.edtSecurityCode)).setText(String.valueOf(Backend.smsCode("13800000006")));
		// a second tap within half a second is taken for a double tap
		Thread.sleep(DismissView.OnOneClick.VALID_CLICK_INTERVAL);
		dialog.findViewById(R.id.btnOk).performClick();
		AppDriver.waitFor(() -> findText(activity.getWindow().getDecorView(), "修改密码成功！") != null);
		assertTrue(!dialog.isShown());

		ConnectHelper.logout();
		assertEquals(MAMessageHead.RESULT_CODE_PASSWORD_ERROR, login("13800000006", "123456"));
		ConnectHelper.logout();
		assertEquals(0, login("13800000006", "654321"));
	}

	private static int login(String phoneNo, String password) throws Exception
	{
		CompletableFuture<MessageBag> reply = new CompletableFuture<>();
		ConnectHelper.sendMessage(new MAMsg0x00000004(phoneNo, password, LoginHelper.getExpandJson()) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				reply.complete(backBag);
				return true;
			}
		});
		AppDriver.waitFor(reply::isDone);
		if (!reply.get().isError())
			LoginHelper.update(phoneNo, password);
		return reply.get().getResultCode();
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
