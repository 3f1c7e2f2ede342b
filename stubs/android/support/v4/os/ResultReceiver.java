// Stand-in for the support library's ResultReceiver, which no reachable registry serves:
// it hands on to Android's own ResultReceiver, which does the same work.
package android.support.v4.os;

import android.os.Handler;

public class ResultReceiver extends android.os.ResultReceiver {
	public ResultReceiver(Handler handler) {
		super(handler);
	}
}
