/*
 * Keeps the latest RongIM connection status in a shared static field that other code can read. It
 * logs the user out through PrefsUtil.logout2 when another client kicks this one offline while the
 * app is in the foreground.
 */
package com.valrara.chunyu.im;

import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.util.CommonUtils;

import io.rong.imlib.RongIMClient;

public final class ConnectionStatusHandler implements RongIMClient.ConnectionStatusListener {
	private static ConnectionStatusHandler instance;
	
	public static ConnectionStatus connectionStatus;
	
	public static ConnectionStatusHandler getInstance() {
		if(instance == null) {
			instance = new ConnectionStatusHandler();
		}
		return instance;
	}

	@Override
	public void onChanged(ConnectionStatus status) {
		connectionStatus = status;
		if(connectionStatus == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
			if(ChunyuApp.instance != null && !CommonUtils.isAppInBackground(ChunyuApp.instance)) {
				PrefsUtil.logout2(ChunyuApp.instance, true);
			}
		}
	}

}
