/*
 * Drives the three-page landlord card wizard and checks that the chosen validity is stored as the
 * renter's authorisation expiry. openCard is the shared path, also used by BindCardFromRenterTest.
 * It picks floor and room, photographs an ID card through the shadowed camera, types the renter's
 * details after recognition fails, queues the renter's card on building 2's reader, supplies a GPS
 * fix and confirms. Any class that calls openCard must register IdCardCamera through @Config,
 * because the photo step relies on takePicture delivering JPEG bytes.
 */
package com.renteria.view.card_v2;

import static com.renteria.AppDriver.SERVER_ID;
import static com.renteria.AppDriver.TABLES;
import static com.renteria.AppDriver.choose;
import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.shown;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.view.navigation_v2.AddRenterDialog;
import com.renteria.view.navigation_v2.Home_Landlord;
import com.renteria.view.ocr.TakePhotoDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/** 李房东's card wizard (添加租客 → 开卡): room, the renter's ID card, then her card and its validity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OpenCardFromLandlordTest.IdCardCamera.class)
public class OpenCardFromLandlordTest
{
	/** The phone's camera with an ID card in front of it; Robolectric's own takes empty pictures. */
	@Implements(Camera.class)
	public static class IdCardCamera extends ShadowCamera
	{
		/**
		 * Robolectric injects the Camera being shadowed, and it is passed back as the callback's
		 * camera argument.
		 */
		@RealObject
		private Camera mCamera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A blank 320×200 RGB_565 bitmap compressed to JPEG at quality 80 gives well-formed
			// JPEG bytes.
			Bitmap.createBitmap(320, 200, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, out);
			// Only the jpeg callback is called, synchronously inside takePicture; the shutter and
			// raw callbacks are never used.
			jpeg.onPictureTaken(out.toByteArray(), mCamera);
		}
	}

	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theRentersAuthorisationLastsTheValidityTheLandlordChose() throws Exception
	{
		String validity = openCard(AppDriver.login("13800000002", "123456"), "二楼", "201", "何新", "441402199001010058", "13900000058");
		// Style 120 gives a date followed by a time, so a date-only validity must match with '
		// 00:00:00' appended; the row is found by the renter's ID number.
		assertEquals(validity + " 00:00:00", firstRow("SELECT CONVERT(VARCHAR(19), ExpireTime, 120) ExpireTime FROM MJAreaAuthorInfo@" + TABLES
				+ " WHERE IdCardNo = '441402199001010058'").get("ExpireTime"));
	}

	/** 李房东, logged in, opens a card in 幸福家园's room with the renter's ID card as it, its validity left as the wizard gives it; answers that validity. */
	static String openCard(MainActivity activity, String floor, String house, String name, String idNo, String phoneNo) throws Exception
	{
		// Requires the landlord home to be on top before its button is tapped.
		top(activity, Home_Landlord.class);
		tap(activity.findViewById(R.id.btnAddRenter));
		tap(top(activity, AddRenterDialog.class).findViewById(R.id.btnOpenCard));
		OpenCardFromLandlord_2 room = top(activity, OpenCardFromLandlord_2.class);
		// Waiting for the building name lets the page finish loading before floor and house are
		// chosen.
		waitFor(() -> "幸福家园".contentEquals(((TextView) room.findViewById(R.id.txvBuild)).getText()));
		choose(activity, room.findViewById(R.id.txvFloor), floor);
		choose(activity, room.findViewById(R.id.txvHouse), house);
		tap(room.findViewById(R.id.btnNext));

		OpenCardFromLandlord_1 renter = top(activity, OpenCardFromLandlord_1.class);
		// She takes the photo of the ID card; the recognition stand-in finds no fields in it.
		tap(renter.findViewById(R.id.imgIdCard));
		tap(shown(activity.getWindow().getDecorView(), R.id.mniTakPhoto));
		TakePhotoDialog photo = top(activity, TakePhotoDialog.class);
		SurfaceView preview = photo.findViewById(R.id.cmvPreview);
		// The preview surface is created by hand so the preview view opens its camera; its private
		// mCamera is then polled by reflection.
		AppDriver.createSurface(preview);
		waitFor(() -> ReflectionHelpers.getField(preview, "mCamera") != null);
		tap(photo.findViewById(R.id.btnTake));
		Camera camera = ReflectionHelpers.getField(preview, "mCamera");
		// The shadow camera does not run autofocus callbacks by itself, so the test reports a
		// successful focus here to let the capture go on.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// After the failure message the name, ID, address and phone fields are typed by hand.
		waitFor(() -> shows(activity, "识别失败，请换一张图片试试！"));
		((EditText) renter.findViewById(R.id.edtName)).setText(name);
		((EditText) renter.findViewById(R.id.edtIdNo)).setText(idNo);
		((EditText) renter.findViewById(R.id.edtAddress)).setText("广东省梅州市梅江区");
		((EditText) renter.findViewById(R.id.edtPhoneNo)).setText(phoneNo);
		tap(renter.findViewById(R.id.btnNext));

		OpenCardFromLandlord_3 card = top(activity, OpenCardFromLandlord_3.class);
		// The renter's ID number is queued as the card number, with hardware type 3, on building
		// 2's reader; it is appended unquoted, so it must be all digits.
		firstRow("INSERT INTO CardReaderQueue (ServerId, BuildId, CardNo, HardwareCardType) VALUES ('" + SERVER_ID + "', 2, " + idNo + ", 3)");
		tap(card.findViewById(R.id.tipAddCard));
		// The card-type text fills in once the queued card has been read by tipAddCard.
		waitFor(() -> ((TextView) card.findViewById(R.id.txvCardType)).getText().length() > 0);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(116.12);
		here.setLatitude(24.29);
		// The card page needs a location: a simulated GPS fix is fed to the LocationManager, and
		// the tip hiding shows it was accepted.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		waitFor(() -> !card.findViewById(R.id.txvGpsTip).isShown());
		// The validity is read as the wizard left it and returned after success, so callers can
		// compare it with the stored ExpireTime.
		String validity = ((TextView) card.findViewById(R.id.txvValidity)).getText().toString();
		tap(card.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "开卡成功！"));
		return validity;
	}
}
