/*
 * Robolectric tests of ImageActivity showing a review picture. The first puts JPEG bytes in
 * IxmenoApplication.oCache under k1's big-size key and opens the screen on k1. It checks the
 * picture shows without the progress bar, then saves it through the context menu into the public
 * Downloads folder. The second keeps the picture only on a local IxmenoServer: the Wi-Fi service
 * uploads it attached to a packet. The screen, once bound, must fetch it from the server and show
 * it.
 */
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
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.utils.Crypto;
import com.ixmeno.lib.utils.PacketsBase;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.server.IxmenoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static com.ixmeno.wifilight.Host.await;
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
		// The key is the image's full key for IS_BIG, so a screen looking up k1 at big size finds
		// these bytes without the server.
		IxmenoApplication.oCache.put(new Image("k1", Image.EImageSize.IS_BIG).getFullKey(), Files.readAllBytes(photo.toPath()));

		// The screen shows key k1, and cafe.jpg becomes the saved file's name.
		ImageActivity a = Robolectric.buildActivity(ImageActivity.class,
				GrandActivityBase.createIntent(app, ImageActivity.class, "show", "k1", "cafe.jpg", 0, 0)).setup().get();
		ImageView view = a.findViewById(R.id.imgImage);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.prbImage).getVisibility());
		// A width of 40 proves the shown bitmap is the 40x30 test image.
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		// Saving needs external storage reported as mounted, which the shadow does only from here
		// on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.onContextItemSelected(new RoboMenuItem(R.id.cm_save_image));
		// A length above 0 shows bytes were written under the given name.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cafe.jpg").length() > 0);
	}

	/** a picture only the server holds: the screen asks for it once bound to the service, and shows what comes */
	@Test
	public void pictureOfTheServerShows() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		IxmenoServer server = IxmenoServer.start(0, null);
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(server.getPort());
		// The service is created after the server settings, so it connects to the local server.
		IxmenoWifiService service = GrandActivityBaseTest.createService(app).get();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The key is Crypto.getHash of the bytes, and the screen later asks for the picture by
		// this key.
		Image photo = new Image(Crypto.getHash(jpeg.toByteArray()), Image.EImageSize.IS_BIG);
		photo.setData(jpeg.toByteArray());
		// someone's review sent it up
		for (int i = 0; i < 1500 && service.isConnected() != IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED; i++) Thread.sleep(10);
		// The preceding loop waits up to 1500 × 10 ms, about 15 s, for the connection. The upload
		// then rides on a log packet whose content the test does not use.
		PacketsBase.sendJsonWithFiles(service, new Message(PacketsBase.getNewPacket("log"), (short) 0, (byte) 0), new Image[]{photo}, null);
		// Waits up to about 15 s for the server to count a file upload, so the picture exists
		// there before the screen asks for it.
		for (int i = 0; i < 1500 && server.count("file upload") == 0; i++) Thread.sleep(10);

		ImageActivity a = Robolectric.buildActivity(ImageActivity.class,
				GrandActivityBase.createIntent(app, ImageActivity.class, "show", photo.getKey(), null, 0, 0)).setup().get();
		ImageView view = a.findViewById(R.id.imgImage);
		// Host.await polls until the image view turns visible, which happens only once the
		// server's bytes arrive.
		await(() -> view.getVisibility() == View.VISIBLE);
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		server.stop();
	}
}
