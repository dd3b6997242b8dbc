/*
 * Checks PhotoAdapter.reload. With the flag false the adapter puts a null cell at position zero,
 * which the test's name calls the camera, ahead of the paths; with the flag true it lists only the
 * paths.
 */
package com.renteria.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.GridView;

import com.renteria.view.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoAdapterTest
{
	@Test
	public void cellZeroIsTheCameraUnlessOnlyPhotosAreShown()
	{
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
		PhotoAdapter adapter = new PhotoAdapter(activity, new GridView(activity));

		adapter.reload(Arrays.asList("/a.jpg", "/b.jpg"), false);
		// Two paths plus the leading null cell give a count of 3, and each path moves up one
		// position.
		assertEquals(3, adapter.getCount());
		assertNull(adapter.getItem(0));
		assertEquals("/a.jpg", adapter.getItem(1));
		assertEquals("/b.jpg", adapter.getItem(2));

		adapter.reload(Arrays.asList("/a.jpg", "/b.jpg"), true);
		// With only photos shown the count matches the two paths and the first path sits at
		// position zero.
		assertEquals(2, adapter.getCount());
		assertEquals("/a.jpg", adapter.getItem(0));
	}
}
