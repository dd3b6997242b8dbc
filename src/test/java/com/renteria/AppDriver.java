package com.renteria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000004;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x00000051;
import com.renteria.stub.Backend;
import com.renteria.unit.DataTable;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.common.WaitingDialog;
import com.renteria.view.qrcode.ErcodeScanDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives MainActivity as a user does, for the tests: starts the backend stand-in and the app,
 * closes the newbie guide and logs in through the login dialog. Also logs in by message alone,
 * reads the stand-in's tables and finds, waits for and taps what the screens show.
 */
public class AppDriver
{
	/** The id of the seeded server of buildings 1 and 2. */
	public static final String SERVER_ID = "3F2504E0-4F89-11D3-9A0C-0305E82C3301";
	/** The server's table suffix, e.g. MJAreaAuthorInfo@ + TABLES. */
	public static final String TABLES = "3F2504E0_4F89_11D3_9A0C_0305E82C3301";

	/** Starts MainActivity and types the phone and password into its login dialog, then taps login. */
	public static MainActivity enterLogin(String phoneNo, String password) throws Exception
	{
		Backend.ensureStarted();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager guide = activity.findViewById(R.id.pagerGuide);
		if (guide != null)
		{
			guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
			shown(activity.getWindow().getDecorView(), R.id.btnTryExperience).performClick();
		}
		View guideLogin = activity.findViewById(R.id.btnGuideLogin);
		waitFor(guideLogin::isShown);
		guideLogin.performClick();
		((EditText) activity.findViewById(R.id.edtPhoneNo)).setText(phoneNo);
		((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
		Thread.sleep(DismissView.OnOneClick.VALID_CLICK_INTERVAL); // a second tap sooner is ignored
		activity.findViewById(R.id.btnLogin).performClick();
		return activity;
	}

	/**
	 * Logs in as a seeded account and waits until MainActivity shows its tabs. When the app then
	 * asks whether to switch to the new version (an account with bit 0x10 once the config host's
	 * switch tip is loaded), it answers 暂不切换.
	 */
	public static MainActivity login(String phoneNo, String password) throws Exception
	{
		MainActivity activity = enterLogin(phoneNo, password);
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		waitFor(() -> ConnectHelper.isLogin() && tabs.getChildCount() > 0 && tabs.isShown());
		TextView notNow = findText(activity.getWindow().getDecorView(), "暂不切换");
		if (notNow != null)
		{
			tap(notNow);
			waitFor(() -> !notNow.isShown());
		}
		return activity;
	}

	/** Lets the main looper (and its clock) run while the app's threads work, until done or 30 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** For @After, or before another log-in: the app's AsyncTasks queued so far end first, then it is logged out with the last log-in forgotten, as 设置 → 退出登录 leaves the app. */
	public static void logout()
	{
		finishAsyncTasks();
		ConnectHelper.logout();
		LoginHelper.clearLastLogin();
	}

	/** Waits, without running the main looper, until the app's AsyncTasks queued so far have done their background work, then runs what they posted. */
	public static void finishAsyncTasks()
	{
		CompletableFuture<Void> drained = new CompletableFuture<>();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.complete(null));
		drained.orTimeout(30, TimeUnit.SECONDS).join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in with MA 0x04 alone, no screen, and returns its result code. */
	public static int sendLogin(String phoneNo, String password) throws Exception
	{
		return loginReply(phoneNo, password).getResultCode();
	}

	/** Logs in with MA 0x04 alone, no screen, and fails unless it succeeds. */
	public static void loginByMessage(String phoneNo, String password) throws Exception
	{
		assertTrue(!loginReply(phoneNo, password).isError());
	}

	/** The reply to MA 0x04; a good log-in is kept in LoginHelper. */
	private static MessageBag loginReply(String phoneNo, String password) throws Exception
	{
		Backend.ensureStarted();
		CompletableFuture<MessageBag> reply = new CompletableFuture<>();
		ConnectHelper.sendMessage(new MAMsg0x00000004(phoneNo, password, LoginHelper.getExpandJson()) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				reply.complete(backBag);
				return true;
			}
		});
		waitFor(reply::isDone);
		if (!reply.get().isError())
			LoginHelper.update(phoneNo, password);
		return reply.get();
	}

	/** A shown BaseActivity with an empty FrameLayout for its content. */
	public static BaseActivity activity()
	{
		ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).create();
		BaseActivity activity = controller.get();
		activity.setContentView(new FrameLayout(activity));
		controller.start().resume().visible();
		return activity;
	}

	/** Reads the stand-in's cloud tables the way the app does, with MA 0x11. */
	public static DataTable sql(String sql) throws Exception
	{
		CompletableFuture<MessageBag> reply = new CompletableFuture<>();
		ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				reply.complete(backBag);
				return true;
			}
		});
		return table(reply);
	}

	/** Reads a server's own tables the way the record screens do, with MA 0x51. */
	public static DataTable sql(String serverId, String sql) throws Exception
	{
		CompletableFuture<MessageBag> reply = new CompletableFuture<>();
		ConnectHelper.sendMessage(new MAMsg0x00000051(serverId, sql) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				reply.complete(backBag);
				return true;
			}
		});
		return table(reply);
	}

	/** The DataTable of the reply, waited for. */
	private static DataTable table(CompletableFuture<MessageBag> reply) throws Exception
	{
		waitFor(reply::isDone);
		assertTrue(!reply.get().isError());
		return reply.get().getValue(1);
	}

	/** The first row of sql(sql), or null when there is none. */
	public static DataTable.DataRow firstRow(String sql) throws Exception
	{
		DataTable dt = sql(sql);
		return dt.count() == 0 ? null : dt.getRow(0);
	}

	/** The texts of the shown TextViews under a view. */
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

	/** Whether the activity's screen shows this text. */
	public static boolean shows(BaseActivity activity, String text)
	{
		return texts(activity.getWindow().getDecorView()).contains(text);
	}

	/** The shown TextView under a view with this text, or null. */
	public static TextView findText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The top-most (last drawn) shown view of this type under a view, or null. */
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

	/** The first view of this type under a view, shown or not, or null. */
	public static <T extends View> T findChild(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = findChild(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The view itself or its nearest parent of this type. */
	public static <T extends View> T ancestor(View view, Class<T> type)
	{
		while (!type.isInstance(view))
			view = (View) view.getParent();
		return type.cast(view);
	}

	/** The view with this id under a view, waited for until it is shown. */
	public static View shown(View view, int id) throws InterruptedException
	{
		waitFor(() -> view.findViewById(id) != null && view.findViewById(id).isShown());
		return view.findViewById(id);
	}

	/** The top-most shown view of this type on the activity's screen, waited for. */
	public static <T extends View> T top(BaseActivity activity, Class<T> type) throws InterruptedException
	{
		waitFor(() -> find(activity.getWindow().getDecorView(), type) != null);
		return find(activity.getWindow().getDecorView(), type);
	}

	/** Taps a view once the app's spinner over it has closed, after the click interval of DismissView.OnOneClick, so a click listener shared by several buttons takes it. */
	public static void tap(View view) throws InterruptedException
	{
		waitFor(() -> find(view.getRootView(), WaitingDialog.class) == null);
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

	/** The view with this id in the row of a list whose texts hold this text, waited for. */
	public static View inRow(ListView list, String text, int id) throws InterruptedException
	{
		waitFor(() -> texts(list).contains(text));
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i).findViewById(id);
		return null;
	}

	/** Taps a floor or room field once the app's spinner has closed and picks the entry with this text. */
	public static void choose(BaseActivity activity, View field, String text) throws InterruptedException
	{
		tap(field);
		MenuFullScreenDialog menu = top(activity, MenuFullScreenDialog.class);
		tapRow((ListView) menu.findViewById(R.id.lsvResult), text);
		waitFor(() -> !menu.isShown());
	}

	/**
	 * Holds a QR code with this text before the camera of the scan dialog on screen: its preview
	 * surface is made as the system makes it, then one frame shows the code. Answers the camera.
	 */
	public static Camera scan(BaseActivity activity, String text) throws Exception
	{
		ErcodeScanDialog dialog = top(activity, ErcodeScanDialog.class);
		createSurface(dialog.findViewById(R.id.preview_view));
		Camera camera = ReflectionHelpers.getField(dialog, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(nv21Frame(text, size.width, size.height));
		return camera;
	}

	/** Creates the surface of a camera preview as the screen shows it, so that the app opens its camera. */
	public static void createSurface(SurfaceView preview)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
	}

	/** An NV21 frame: the QR code drawn into the Y plane (black 0, white 255), the VU plane grey. */
	private static byte[] nv21Frame(String text, int width, int height) throws Exception
	{
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		int left = (width - side) / 2, top = (height - side) / 2;
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if (qr.get(x, y))
					frame[(top + y) * width + left + x] = 0;
		return frame;
	}
}
