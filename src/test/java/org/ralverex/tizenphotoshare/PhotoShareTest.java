/*
 * Drives the phone side of the photo share in Robolectric, with a stub peer agent playing the
 * watch. Each test creates the provider service first so the watch can reach it by name. Commands
 * go over the stub socket, and replies are read back from the watch's received queue. Shares are
 * run by building SendActivity with an ACTION_SEND intent whose content URI serves a PNG and a
 * fake orientation cursor.
 */
package org.ralverex.tizenphotoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.widget.TextView;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * One peer agent per test. Every byte array the phone's socket sends it queues up in received,
	 * in order.
	 */
	private final SAPeerAgent watch = new SAPeerAgent();

	@Before
	public void setUp() {
		// The stub SA.initialize throws for any other manufacturer, so the service's setup needs
		// this.
		ShadowBuild.setManufacturer("samsung");
		// Creating the service runs SAAgent.onCreate, which registers the agent under its name;
		// requestServiceConnection throws IllegalStateException until that has happened.
		Robolectric.buildService(ProviderService.class).create();
	}

	@Test
	public void launcherStartsMainActivity() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isResumed());
	}

	@Test
	public void agentRunsInForegroundOnlyOnSamsung() {
		ProviderService service = Robolectric.setupService(ProviderService.class);
		assertEquals("ralverex_photo_share_002", shadowOf(service).getLastForegroundNotification().getChannelId());
		assertTrue(ProviderService.mReceiver != null && !shadowOf(service).isStoppedBySelf());

		// With this maker the stub SA.initialize throws SsdkUnsupportedException, and the service
		// is expected to stop itself.
		ShadowBuild.setManufacturer("Google");
		assertTrue(shadowOf(Robolectric.setupService(ProviderService.class)).isStoppedBySelf());
	}

	@Test
	public void watchIsAccepted() {
		watch.requestServiceConnection("TizenPhotoShare");
		assertEquals(context.getString(R.string.ConnectionAcceptedMsg), ShadowToast.getTextOfLatestToast());
		assertTrue(ProviderService.mConnected);
	}

	@Test
	public void watchCommandsAreAnswered() throws Exception {
		watch.requestServiceConnection("TizenPhotoShare");
		assertEquals("{\"test\":\"hello world\"}", ask("{\"command\":\"test\"}"));
		assertEquals("{\"error\":\"unknown command\"}", ask("{\"command\":\"photo\"}"));
		// Input that is not JSON at all gets its own error, distinct from a well-formed but
		// unknown command.
		assertEquals("{\"error\":\"json error\"}", ask("photo"));
	}

	@Test
	public void lostLinkIsNoticed() {
		watch.requestServiceConnection("TizenPhotoShare");
		// close unlinks both ends first and then calls onServiceConnectionLost on the phone's
		// socket.
		watch.close();
		// Runs whatever has been queued on the main looper, so the lost-link toast is in place
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.ConnectionTerminatedMsg), ShadowToast.getTextOfLatestToast());
		assertFalse(ProviderService.mConnected);
	}

	@Test
	public void sharedPictureIsTurnedAndReachesTheWatch() throws Exception {
		watch.requestServiceConnection("TizenPhotoShare");
		Activity activity = share("image/png", 90);
		// If nothing arrives within 10 seconds, poll gives null and new String throws, so the test
		// fails with an exception rather than an assertion.
		JSONObject json = new JSONObject(new String(watch.received.poll(10, TimeUnit.SECONDS)));
		byte[] jpeg = Base64.decode(json.getString("jpeg"), Base64.DEFAULT);
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		assertEquals("image/jpeg 216x432", options.outMimeType + " " + sent.getWidth() + "x" + sent.getHeight());
		// turned a quarter clockwise, scaled and cropped at the middle: the red left half is the top half
		assertTrue(Color.red(sent.getPixel(20, 190)) > 200 && Color.blue(sent.getPixel(20, 190)) < 50);
		assertTrue(Color.blue(sent.getPixel(20, 242)) > 200 && Color.red(sent.getPixel(20, 242)) < 50);
		// utc is in seconds, and it must be within 5 of the time the check runs.
		assertEquals(System.currentTimeMillis() / 1000.0, json.getDouble("utc"), 5);
		assertEquals(context.getString(R.string.SendMsg), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareWithNoWatchShowsWhyAndNoImageSendsNothing() throws Exception {
		// No connection was requested here, so the share has no socket to send on.
		Activity activity = share("image/png", 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.ErrorSendTitle), shadowOf(dialog).getTitle().toString());
		// The string resource holds HTML markup, so it is compared after parsing, as the dialog
		// shows it.
		assertEquals(Html.fromHtml(context.getString(R.string.ErrorSendText)).toString(),
				((TextView) dialog.findViewById(R.id.message)).getText().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		watch.requestServiceConnection("TizenPhotoShare");
		// A non-image share is expected to close at once, and a 1-second wait finds nothing queued
		// for the watch.
		assertTrue(share("text/plain", 0).isFinishing());
		assertNull(watch.received.poll(1, TimeUnit.SECONDS));
	}

	private String ask(String command) throws InterruptedException {
		// Delivered straight to the phone socket's onReceive. The reply is whatever the socket
		// sends back, read within 10 seconds.
		watch.send(ProviderService.TIZENPROVIDER_CHANNEL_ID, command.getBytes());
		return new String(watch.received.poll(10, TimeUnit.SECONDS));
	}

	// Shares a 500x200 picture, red on its left half and blue on its right, whose orientation column says how to turn it.
	private Activity share(String type, final int orientation) {
		Bitmap picture = Bitmap.createBitmap(500, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		Canvas canvas = new Canvas(picture);
		canvas.clipRect(0, 0, 250, 200);
		canvas.drawColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://photos/1");
		// The supplier builds a new stream on each open, so the image can be read more than once.
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		// moveToFirst always reports a row, and every column name maps to index 0. Whatever column
		// the activity asks for, getInt returns the given orientation.
		shadowOf(context.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndex(String column) {
				return 0;
			}

			@Override
			public int getInt(int column) {
				return orientation;
			}
		});
		Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
		// setup runs create, start and resume, so any sending happens before this returns.
		return Robolectric.buildActivity(SendActivity.class, intent).setup().get();
	}
}
