/*
 * Callback that receives the new Wi-Fi Direct network state when it moves to or from CONNECTED.
 */
package com.dravania.sharelens.platform;

import android.net.NetworkInfo;

public interface WifiDirectChangeListener {
	public void onChangeState(NetworkInfo.State state);
}
