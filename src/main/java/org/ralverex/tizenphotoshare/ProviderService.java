/*
 * Samsung Accessory agent service that accepts connections from a peer and sends it pictures
 * shared from the phone. onCreate publishes this instance, a MessageReceiver and a reset
 * connection flag through static fields, which SendActivity reads directly. An accepted request
 * sets mConnected, and a later successful connection response stores the socket in
 * mConnectionHandler. Incoming JSON commands are answered on that socket. JPEG bytes handed to
 * MessageReceiver are wrapped in JSON and pushed to the same socket on a background thread.
 */
package org.ralverex.tizenphotoshare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;

import org.json.JSONObject;

public class ProviderService extends SAAgent {
	private static final String TAG = "ralveRex Photo Share";
	/**
	 * Channel used both for command replies and for picture messages.
	 */
	static final int TIZENPROVIDER_CHANNEL_ID = 1306;
	final IBinder mBinder = new LocalBinder();
	final Handler mHandler = new Handler();
	/**
	 * Null until a successful connection response, and reset when the connection is lost; both
	 * send paths check it before sending.
	 */
	ServiceConnection mConnectionHandler = null;
	/**
	 * Static so SendActivity can read it. It becomes true when a request is accepted, which is
	 * before the socket is stored.
	 */
	static boolean mConnected = false;
	static Service mService = null;
	/**
	 * Static handoff point for SendActivity; it stays null until the service has been created in
	 * this process.
	 */
	static MessageReceiver mReceiver = null;
	private SA mAccessory;

	public ProviderService() {
		// Passing the socket class lets the SDK build ServiceConnection instances, which
		// onServiceConnectionResponse casts back.
		super("TizenPhotoShare", ServiceConnection.class);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static fields outlive any single service instance, so they are reset on each
		// creation.
		mConnected = false;
		mService = this;
		mReceiver = null;
		// From Android O the service needs a notification channel and must call startForeground to
		// keep running; notification id 1 is reused on every start.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel mChannel = new NotificationChannel("ralverex_photo_share_002", TAG, NotificationManager.IMPORTANCE_LOW);
			try {
				notificationManager.createNotificationChannel(mChannel);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			Notification notification = new Notification.Builder(getBaseContext(), "ralverex_photo_share_002")
					.setContentTitle(TAG)
					.setContentText("")
					.setChannelId("ralverex_photo_share_002")
					.build();
			startForeground(1, notification);
		}
		mReceiver = new MessageReceiver( );
		mAccessory = new SA();
		try {
			// A failed initialization stops the service for any non-SDK exception. An
			// SsdkUnsupportedException stops it only for the vendor or device types.
			mAccessory.initialize(this);
		} catch (SsdkUnsupportedException e) {
			// try to handle SsdkUnsupportedException
			processUnsupportedException(e);
		} catch (Exception e1) {
			e1.printStackTrace();
			// The Accessory SDK cannot be used, so the service stops itself.
			stopSelf();
		}
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		mAccessory = null;

		if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.O) {
			stopForeground(true);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {

	}


	@Override
	protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {

	}

	@Override
	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
		if (peerAgent != null) {
			Toast.makeText(getBaseContext(), R.string.ConnectionAcceptedMsg, Toast.LENGTH_SHORT).show();
			// Null peers are ignored. The socket itself arrives later through
			// onServiceConnectionResponse.
			acceptServiceConnectionRequest(peerAgent);
			mConnected = true;
		}

	}

	@Override
	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
		// Failed responses leave any previously stored socket in place.
		if (result == SAAgent.CONNECTION_SUCCESS && socket != null) {
			this.mConnectionHandler = (ServiceConnection) socket;
		}

	}

	@Override
	protected void onError(SAPeerAgent peerAgent, String errorString, int error) {
		super.onError(peerAgent, errorString, error);
	}


	private void processUnsupportedException(SsdkUnsupportedException e) {
		e.printStackTrace();
		// Any other exception type is only logged, and the service keeps running.
		int errType = e.getType();
		if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
				|| errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
			// The Accessory SDK cannot be used on this device, so the service stops itself.
			stopSelf();
		}
	}


	public class LocalBinder extends Binder {
		public ProviderService getService() {
			return ProviderService.this;
		}
	}

	/**
	 * Non-static inner socket so callbacks can reach the outer mConnectionHandler and mHandler.
	 */
	public class ServiceConnection extends SASocket {
		public ServiceConnection() {
			super(ServiceConnection.class.getName());
		}

		@Override
		public void onError(int channelId, String errorString, int error) {

		}

		@Override
		public void onReceive(int channelId, byte[] data) {
			// Data arriving before the socket is stored gets no reply.
			if (mConnectionHandler != null) {
				String response;
				// Bytes are decoded with the platform default charset.
				String command = new String(data);

				try {
					JSONObject obj = new JSONObject(command);
					// For example, {"command":"test"} yields {"test":"hello world"} and any other
					// command yields unknown command. Malformed JSON or a missing "command" key
					// lands in the catch and yields json error.
					String cmd = obj.getString("command");
					if (cmd.equals("test")) {
						response = "{\"test\":\"hello world\"}";
					} else {
						response = "{\"error\":\"unknown command\"}";
					}

				} catch (Exception e) {
					Log.i("Command",e.getMessage());
					response = "{\"error\":\"json error\"}";
				}

				if (response.length() <= 0) {
					response = "{\"error\":\"no data\"}";
				}

				final byte[] message = response.getBytes();

				// The reply is sent off the receive callback thread. It uses secureSend, while
				// picture messages use plain send.
				new Thread(new Runnable() {
					public void run() {
						try {
							mConnectionHandler.secureSend(TIZENPROVIDER_CHANNEL_ID,  message);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} ).start();
			}

		}

		@Override
		protected void onServiceConnectionLost(int reason) {
			// Clearing the socket makes later sends skip. The toast is posted through mHandler
			// because this callback may run off the main thread.
			mConnectionHandler = null;
			mConnected = false;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getBaseContext(), R.string.ConnectionTerminatedMsg, Toast.LENGTH_SHORT).show();
				}
			});

		}
	}
	public static final String PICTURE_RECEIVER = "PICTURE_RECEIVER";
	public static final String PICTURE_JPEG = "PICTURE_JPEG";
	/**
	 * Same value as Activity.RESULT_OK; SendActivity passes it and onReceiveResult requires it.
	 */
	public static final int RESULT_OK				= -1;

	public class MessageReceiver extends ResultReceiver {
		MessageReceiver(){
			// With a null handler, an in-process send() runs onReceiveResult directly on the
			// caller's thread, here SendActivity's UI thread.
			super(null);
		}
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if(resultCode == RESULT_OK){
				Log.i("Provider","result send to client");




				String jpeg = Base64.encodeToString(resultData.getByteArray(PICTURE_JPEG), Base64.DEFAULT);
				double utc = System.currentTimeMillis() / 1000.0;
				// Message shape is {"jpeg":"<base64>", "utc":<seconds>}, with seconds as a
				// fraction, so 12345 ms gives 12.345.
				final byte[] message = new StringBuilder("{\"jpeg\":\"").append(jpeg).append("\", \"utc\":").append(utc).append("}").toString().getBytes();

				new Thread(new Runnable() {
					public void run() {
						try {
							// Checked inside the thread because the connection may be lost between
							// posting and running.
							if(mConnectionHandler != null) {
								mConnectionHandler.send(TIZENPROVIDER_CHANNEL_ID, message);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} ).start();
			}
		}

	}
}
