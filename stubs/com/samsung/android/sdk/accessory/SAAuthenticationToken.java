// Stand-in for Samsung's Accessory SDK, which no reachable registry serves.
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
