// Stand-in for Samsung's Accessory SDK, which no reachable registry serves:
// the peer agent plays the watch, and keeps what the phone's socket sends it.
package com.samsung.android.sdk.accessory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SAPeerAgent {
	public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	SASocket mSocket;

	public void requestServiceConnection(String agentName) {
		SAAgent agent = SAAgent.sAgents.get(agentName);
		if (agent == null) {
			throw new IllegalStateException("no agent " + agentName);
		}
		agent.onServiceConnectionRequested(this);
	}

	public void send(int channelId, byte[] data) {
		mSocket.onReceive(channelId, data);
	}

	public void close() {
		SASocket socket = mSocket;
		mSocket = null;
		socket.mPeer = null;
		socket.onServiceConnectionLost(0);
	}
}
