/*
 * Plays Android and the watch for one manual run and prints what happens instead of asserting. It
 * launches MainActivity and the provider service as on a Samsung phone, then connects a stub
 * watch. It sends the command given in the "command" system property and prints the reply. It then
 * shares the file named by the "image" property and decodes the JPEG the watch receives. Last it
 * closes the link, printing the latest toast after each step.
 */
package org.ralverex.tizenphotoshare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.File;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// Plays Android and the watch: run it with the README's start command.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ShadowBuild.setManufacturer("samsung");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.ralverex.tizenphotoshare");
		Robolectric.buildActivity(MainActivity.class, launch).setup();
		Robolectric.buildService(ProviderService.class).create();

		SAPeerAgent watch = new SAPeerAgent();
		watch.requestServiceConnection("TizenPhotoShare");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// Both "command" and "image" must be set, since a missing property gives null here and the
		// call throws.
		watch.send(ProviderService.TIZENPROVIDER_CHANNEL_ID, System.getProperty("command").getBytes());
		System.out.println("reply: " + new String(watch.received.poll(10, TimeUnit.SECONDS)));

		File image = new File(System.getProperty("image"));
		Intent share = new Intent(Intent.ACTION_SEND)
				.setType(URLConnection.guessContentTypeFromName(image.getName()))
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		Robolectric.buildActivity(SendActivity.class, share).setup();
		JSONObject json = new JSONObject(new String(watch.received.poll(10, TimeUnit.SECONDS)));
		byte[] jpeg = Base64.decode(json.getString("jpeg"), Base64.DEFAULT);
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		System.out.println("watch received: utc " + json.get("utc") + ", jpeg " + picture.getWidth() + "x" + picture.getHeight());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		watch.close();
		// Lets queued main-thread work run, so the toast printed next comes after the lost
		// connection.
		ShadowLooper.idleMainLooper();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
