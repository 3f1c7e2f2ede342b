// Stand-in for Samsung's Accessory SDK, which no reachable registry serves:
// what the socket sends reaches the peer agent at the other end of its link.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
	volatile SAPeerAgent mPeer;

	protected SASocket(String name) {
	}

	public abstract void onReceive(int channelId, byte[] data);

	public abstract void onError(int channelId, String errorString, int error);

	protected abstract void onServiceConnectionLost(int reason);

	public void send(int channelId, byte[] data) throws IOException {
		SAPeerAgent peer = mPeer;
		if (peer == null) {
			throw new IOException("not connected");
		}
		peer.received.add(data);
	}

	/**
	 * Unlike the SDK's secureSend, this does not encrypt.
	 */
	public void secureSend(int channelId, byte[] data) throws IOException {
		send(channelId, data);
	}
}
