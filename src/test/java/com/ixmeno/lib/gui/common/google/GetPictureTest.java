/*
 * Robolectric test of the picture-taking path in GrandActivityBase, with PictureScreen recording
 * what onContentPicked delivers. The test registers a fake camera and picks it through the context
 * menu. It writes a 1000x700 JPEG tagged rotate-90 into the file the capture intent names, then
 * returns RESULT_OK. It checks that the path arrives and that the decoded picture is scaled and
 * upright. Finally, results for request codes 0 and 1 must not reach onContentPicked.
 */
package com.ixmeno.lib.gui.common.google;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeno.lib.R;
import com.ixmeno.lib.utils.Imaginerium;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetPictureTest
{
	/** a screen that takes pictures: it gets the picked file and when it was taken */
	public static class PictureScreen extends GrandActivityBase
	{
		/**
		 * Stays null until a picked picture arrives; the test resets it to null to detect any
		 * later delivery.
		 */
		String sPath;
		/**
		 * The capture time, passed on to Imaginerium.getImageRotation together with the path.
		 */
		long nTime;

		@Override
		protected void onContentPicked(String sPath, long nCaptureTime)
		{
			this.sPath = sPath;
			nTime = nCaptureTime;
		}
	}

	/** a photo taken with the camera (on its side) comes back, turned upright and scaled to the limits;
	 * results of the screens' own request codes are not taken for pictures */
	@Test
	public void cameraPhotoIsTurnedAndScaledDown() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The screen binds the Wi-Fi service, so a service must exist before the activity is
		// built.
		GrandActivityBaseTest.createService(app);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		// Registering a resolvable ACTION_IMAGE_CAPTURE handler gives the camera choice an
		// activity to start.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		PictureScreen a = Robolectric.buildActivity(PictureScreen.class).setup().get();

		View button = new View(a);
		((ViewGroup) a.findViewById(android.R.id.content)).addView(button);
		// Opens the source chooser for the button; selecting cm_camera then starts the capture for
		// a result.
		a.getPictureWithSelector(button);
		a.onContextItemSelected(new RoboMenuItem(R.id.cm_camera));
		ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		// The app chooses the output file through EXTRA_OUTPUT, and the fake camera writes
		// straight to its path.
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the camera app: a 1000x700 photo, held on its side
		try (FileOutputStream f = new FileOutputStream(out.getPath()))
		{
			Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		ExifInterface exif = new ExifInterface(out.getPath());
		// The rotate-90 tag means the pixels need a quarter turn to stand upright, so landscape
		// 1000x700 becomes portrait.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// The result carries no data intent, so the path must come from what the screen stored
		// when it started the capture.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);

		assertEquals(out.getPath(), a.sPath);
		// Scale is min(800/1000, 600/700) = 0.8, giving 800x560. The 90-degree turn then makes it
		// 560 wide and 800 high.
		Bitmap picture = Imaginerium.readImageFromFile(a.sPath, Imaginerium.getImageRotation(a, a.sPath, a.nTime));
		assertEquals(560, picture.getWidth());		// 800x560 within 800x600, then upright
		assertEquals(800, picture.getHeight());

		// the screens' own requests 0 and 1 (spot type, a review's photo) bring no picture here
		a.sPath = null;
		for (int code : new int[]{0, 1})
		{
			Intent own = new Intent("own" + code);
			// Each request comes back with a file uri, so a picture delivery for codes 0 or 1
			// would set sPath again.
			a.startActivityForResult(own, code);
			shadowOf(a).receiveResult(own, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(out.getPath()))));
		}
		assertNull(a.sPath);
	}
}
