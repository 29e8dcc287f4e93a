package com.ixmeno.lib.gui.common.google;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.ixmeno.lib.R;
import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.files.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest
{
	/** a review's picture, cached as the service keeps the files it gets, opens full screen and saves */
	@Test
	public void reviewPictureShowsAndSaves() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		GrandActivityBaseTest.createService(app);
		File photo = new File(app.getCacheDir(), "made.jpg");
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		IxmenoApplication.oCache.put(new Image("k1", Image.EImageSize.IS_BIG).getFullKey(), Files.readAllBytes(photo.toPath()));

		ImageActivity a = Robolectric.buildActivity(ImageActivity.class,
				GrandActivityBase.createIntent(app, ImageActivity.class, "show", "k1", "cafe.jpg", 0, 0)).setup().get();
		ImageView view = a.findViewById(R.id.imgImage);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.prbImage).getVisibility());
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.onContextItemSelected(new RoboMenuItem(R.id.cm_save_image));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cafe.jpg").length() > 0);
	}
}
