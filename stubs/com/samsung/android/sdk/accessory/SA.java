// Stand-in for Samsung's Accessory SDK, which no reachable registry serves:
// the Accessory framework runs only on a Samsung device.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
	public void initialize(Context context) throws SsdkUnsupportedException {
		if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
			throw new SsdkUnsupportedException(Build.MANUFACTURER + " is not supported", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
		}
	}
}
