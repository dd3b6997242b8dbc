/*
 * Tests PhotoSelectMenu.identifyPhoto. A text file named after the photo plus ".txt" supplies the
 * name, card number and address, and a photo without such a file gives an empty IdCardInfo.
 * identify() builds a menu whose photo pickers do nothing and passes a callback that stores the
 * result in a field. It then idles the main looper so that the posted work and the callback have
 * run before the field is read.
 */
package com.renteria.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.idcard.IdCardInfo;
import com.renteria.view.base.BaseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectMenuTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IdCardInfo mResult;

	private IdCardInfo identify(BaseActivity activity, File photo)
	{
		// The result is reset first, so a value left by the earlier call cannot pass the next
		// check.
		mResult = null;
		new PhotoSelectMenu(activity) {
			@Override
			protected void showTakePhoto() {}

			@Override
			protected void showLocalPhoto() {}
		}.identifyPhoto(photo.getPath(), new PhotoSelectMenu.IIdentifyPhoto() {
			@Override
			public void onFinish(IdCardInfo idCardInfo) {
				mResult = idCardInfo;
			}
		});
		// Runs the queued main-thread work, including the callback, before the result is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return mResult;
	}

	@Test
	public void readsTheCardFieldsFromTheFileBesideThePhotoAndNothingWithoutIt() throws Exception
	{
		// Makes AsyncTask background work run inline, so idling the main looper is enough to
		// finish an identification.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
		activity.setContentView(new FrameLayout(activity));

		File photo = folder.newFile("card.jpg");
		// Writes the card fields as UTF-8 key=value lines into the side file, the photo path plus
		// ".txt".
		Files.write(new File(photo.getPath() + ".txt").toPath(),
				"name=张三\ncardNum=11010519491231002X\naddress=北京市朝阳区1号\n".getBytes(StandardCharsets.UTF_8));
		IdCardInfo info = identify(activity, photo);
		assertEquals("张三", info.getName());
		assertEquals("11010519491231002X", info.getCardNum());
		assertEquals("北京市朝阳区1号", info.getAddress());
		// The card image is the photo's own path.
		assertEquals(photo.getPath(), info.getCardImage());

		IdCardInfo none = identify(activity, folder.newFile("other.jpg"));
		// A photo without a side file still produces an IdCardInfo, but an empty one.
		assertTrue(none.isEmpty());
	}
}
