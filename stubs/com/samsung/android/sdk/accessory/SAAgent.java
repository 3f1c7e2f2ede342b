// Stand-in for Samsung's Accessory SDK, which no reachable registry serves:
// a living agent can be found by its name, and accepting a peer links it to a new socket.
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class SAAgent extends Service {
	public static final int CONNECTION_SUCCESS = 0;
	static final Map<String, SAAgent> sAgents = new HashMap<>();
	private final String mName;
	private final Class<? extends SASocket> mSocketClass;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		mName = name;
		mSocketClass = socketClass;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sAgents.put(mName, this);
	}

	@Override
	public void onDestroy() {
		sAgents.remove(mName);
		super.onDestroy();
	}

	protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

	protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error);

	protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

	protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

	protected void onError(SAPeerAgent peerAgent, String errorString, int error) {
		Log.e(mName, errorString);
	}

	/**
	 * In this stub the socket is built and onServiceConnectionResponse is called with success
	 * inside this call. The SDK instead reports the outcome later through that callback.
	 */
	protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
		SASocket socket;
		try {
			socket = mSocketClass.getDeclaredConstructor(mSocketClass.getEnclosingClass()).newInstance(this);
		} catch (ReflectiveOperationException e) {
			onError(peerAgent, e.toString(), -1);
			return;
		}
		socket.mPeer = peerAgent;
		peerAgent.mSocket = socket;
		onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS);
	}
}
