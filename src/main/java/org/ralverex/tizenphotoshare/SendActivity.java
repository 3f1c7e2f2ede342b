/*
 * Handles an image share intent by decoding the picture, correcting its stored orientation and
 * scaling and center-cropping it to 216x432. The result is compressed to JPEG and handed to
 * ProviderService through its static MessageReceiver. If the service reports a peer connection, a
 * toast confirms and the activity finishes at once. Otherwise an error dialog keeps it open until
 * the dialog is closed.
 */
package org.ralverex.tizenphotoshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.support.v4.os.ResultReceiver;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class SendActivity extends Activity
{
	/**
	 * Two passes: a bounds-only decode reads the source size, then a full decode uses a
	 * power-of-two sample size. If the content resolver cannot open the URI, both passes fall back
	 * to decoding the URI path as a file.
	 */
	public Bitmap decodeStreamScaled(Uri uri, int minWidth, int minHeight) {
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, options);
		} catch (Exception e) {
			bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
		}
		Log.d("SendActivity", "file w="+options.outWidth+" h="+options.outHeight);
		options.inJustDecodeBounds = false;

		int scale = 1;

		options.inSampleSize = scale;

		int srcWidth = options.outWidth;
		int srcHeight = options.outHeight;

		int width = srcWidth / scale;
		int height = srcHeight / scale;

		// Doubles the scale while both sampled sides still meet the minimums, stopping at the
		// first scale where either side falls below. For 4000x3000 with minimums 432x864, scale 4
		// gives 1000x750, below the 864 height.
		while (height >= minHeight && width >= minWidth) {
			scale = scale * 2;
			width = srcWidth / scale;
			height = srcHeight / scale;
		}

		options.inSampleSize = scale;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, options);
		} catch (Exception e) {
			bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
		}
		return bitmap;
	}

	protected Bitmap decodeStream(Uri uri) {
		Bitmap bitmap = null;
		try {
			if(uri != null) {
				Log.i("SendActivity","uri="+uri.toString());
				// Decodes at about twice the 216x432 target, so the later scaling mostly shrinks.
				bitmap = decodeStreamScaled(uri, 216 * 2, 432 * 2);
				if (bitmap != null) {
					int rotation = 0;
					try {
						String[] projection = { Images.ImageColumns.ORIENTATION };
						// Reads the MediaStore orientation in degrees. Any failure, or a URI with
						// no such row, leaves rotation at 0.
						Cursor c = managedQuery(uri, projection, null, null, null);
						if (c != null && c.moveToFirst()) {
							rotation = c.getInt(c.getColumnIndex(projection[0]));
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					if(rotation != 0) {
						// Getting width & height of the given image.
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						// Setting pre rotate
						Matrix mtx = new Matrix();
						mtx.setRotate(rotation);
						// Rotating Bitmap
						Bitmap oldBitmap = bitmap;
						// createBitmap with the rotation matrix sizes the output to the rotated
						// bounds, so a 90 or 270 degree turn swaps width and height.
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
						oldBitmap.recycle();
					}

					int w = bitmap.getWidth();
					int h = bitmap.getHeight();

					float scaleW = (float) 216 / w;
					float scaleH = (float) 432 / h;

					// The larger factor makes the image cover 216x432 on both sides. For 1000x750,
					// scaleW is 0.216 and scaleH is 0.576, so 0.576 gives 576x432.
					float scale = scaleW > scaleH ? scaleW : scaleH;

					if (scale != 1) {
						w = (int)(w * scale + 0.5f);
						h = (int)(h * scale + 0.5f);
						Bitmap oldBitmap = bitmap;
						bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
						oldBitmap.recycle();
					}

					if (w > 216 || h > 432) {
						Bitmap oldBitmap = bitmap;
						// Center crop: 576x432 gives x=(576-216)/2=180, y=0 and a 216x432 result.
						bitmap = Bitmap.createBitmap(bitmap,((w - (w > 216 ? 216 : w)) / 2), ((h - (h > 432 ? 432 : h)) / 2), w > 216 ? 216 : w,h > 432 ? 432 : h); 
						oldBitmap.recycle();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns null, which onCreate treats as nothing to send.
			bitmap = null;
		}
		return bitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only the not-connected dialog path clears this; that path finishes from the dialog
		// callbacks instead.
		boolean finish = true;
		Bitmap bitmap;
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				bitmap = decodeStream(intent.getParcelableExtra(Intent.EXTRA_STREAM));
				if(bitmap != null) {
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					// JPEG quality 90 on the already cropped 216x432 bitmap.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, o);
					byte[] bitmap_array = o.toByteArray();
					Log.i("Photo Share","image size:"+ bitmap_array.length);
					// Null when ProviderService has not been created in this process; then nothing
					// is sent, but the connection check still runs.
					ResultReceiver receiver = ProviderService.mReceiver;
					boolean send = false;
					if(receiver != null){
						Bundle result = new Bundle();
						result.putByteArray(ProviderService.PICTURE_JPEG, bitmap_array);
						// Runs MessageReceiver.onReceiveResult synchronously, which starts the
						// socket send on its own thread.
						receiver.send(ProviderService.RESULT_OK, result);
						send = true;
					}
					Log.i("SendActivity","w="+bitmap.getWidth()+" h="+bitmap.getHeight()+" size="+bitmap_array.length+" send="+send);
					// The message depends on mConnected, not on send. mConnected turns true on
					// acceptance, before the socket is stored.
					if(ProviderService.mConnected) {
						Toast.makeText(this, R.string.SendMsg, Toast.LENGTH_SHORT).show();
					} else {
						finish = false;

						View content = View.inflate(this, R.layout.dialog_terms, null);
						((TextView) content.findViewById(R.id.message))
							.setMovementMethod(LinkMovementMethod.getInstance());
						((TextView) content.findViewById(R.id.message))
							.setText(
									Html.fromHtml(getString(R.string.ErrorSendText)));


						// Pressing OK and dismissing both finish the activity.
						new AlertDialog.Builder(this)
							.setTitle(getString(R.string.ErrorSendTitle))
							.setView(content)
							.setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											finish();
										}
									})
							.setOnDismissListener(new DialogInterface.OnDismissListener()
									{
										public void onDismiss(DialogInterface dialog)
										{
											finish();
										}
									}).show();
					}
				}
			}
		}
		if(finish)
			finish();
	}
}
