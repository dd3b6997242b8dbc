package com.renteria.view.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000004;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.stub.Backend;
import com.renteria.unit.DataTable;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.MenuFullScreenDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/** Drives the card screens over a BaseActivity: log-in, waiting, what the screen shows, the stand-in's rows. */
public final class CardScreens
{
	public static final String SERVER_ID = "3F2504E0-4F89-11D3-9A0C-0305E82C3301";
	/** The server's table suffix, e.g. MJAreaAuthorInfo@ + TABLES. */
	public static final String TABLES = "3F2504E0_4F89_11D3_9A0C_0305E82C3301";

	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		AppDriver.waitFor(done);
	}

	public static void login(String phoneNo) throws Exception
	{
		Backend.ensureStarted();
		CompletableFuture<MessageBag> reply = new CompletableFuture<>();
		ConnectHelper.sendMessage(new MAMsg0x00000004(phoneNo, "123456", LoginHelper.getExpandJson()) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				reply.complete(backBag);
				return true;
			}
		});
		waitFor(reply::isDone);
		assertTrue(!reply.get().isError());
		LoginHelper.update(phoneNo, "123456");
	}

	public static BaseActivity activity()
	{
		ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).create();
		BaseActivity activity = controller.get();
		activity.setContentView(new FrameLayout(activity));
		controller.start().resume().visible();
		return activity;
	}

	/** The first row of MA 0x11 SQL on the cloud tables. */
	public static DataTable.DataRow query(String sql) throws Exception
	{
		CompletableFuture<MessageBag> reply = new CompletableFuture<>();
		ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				reply.complete(backBag);
				return true;
			}
		});
		waitFor(reply::isDone);
		DataTable dt = reply.get().getValue(1);
		return dt.count() == 0 ? null : dt.getRow(0);
	}

	public static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && view.isShown())
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	public static boolean shows(BaseActivity activity, String text)
	{
		return texts(activity.getWindow().getDecorView()).contains(text);
	}

	public static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view) && view.isShown())
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
			{
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The top-most shown view of this type on the activity's screen, waited for. */
	public static <T extends View> T top(BaseActivity activity, Class<T> type) throws InterruptedException
	{
		waitFor(() -> find(activity.getWindow().getDecorView(), type) != null);
		return find(activity.getWindow().getDecorView(), type);
	}

	/** Taps a view after the click interval of DismissView.OnOneClick, so a click listener shared by several buttons takes it. */
	public static void tap(View view) throws InterruptedException
	{
		Thread.sleep(DismissView.OnOneClick.VALID_CLICK_INTERVAL);
		view.performClick();
	}

	/** Taps the row of a list whose texts, joined, hold this text. */
	public static void tapRow(ListView list, String text) throws InterruptedException
	{
		waitFor(() -> String.join("", texts(list)).contains(text));
		for (int i = 0; i < list.getChildCount(); i++)
			if (String.join("", texts(list.getChildAt(i))).contains(text))
			{
				View row = list.getChildAt(i);
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
	}

	/** Taps a floor or room field of a HouseSelectHelper (again while its list still loads) and picks the entry with this text. */
	public static void choose(BaseActivity activity, View field, String text) throws InterruptedException
	{
		View root = activity.getWindow().getDecorView();
		waitFor(() -> {
			if (find(root, MenuFullScreenDialog.class) == null)
				field.performClick();
			return find(root, MenuFullScreenDialog.class) != null;
		});
		MenuFullScreenDialog menu = find(root, MenuFullScreenDialog.class);
		tapRow((ListView) menu.findViewById(com.renteria.R.id.lsvResult), text);
		waitFor(() -> !menu.isShown());
	}
}
