/*
 * Receives broadcasts, asks NetworkUtils for the connectivity status and passes it to the single
 * listener held in a static field. registerListener replaces any earlier listener and
 * unRegisterListener clears it. With no listener set, the status is only logged.
 */
package com.alsatro.simple.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver{

	private static NetworkConnChangeListener mListener;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		int status = NetworkUtils.getConnectivityStatus(context);
		if(mListener != null) {
			mListener.networkChanged(status);	
		} else {
			Log.d("LISTENER NETWORK IS NULL:", "NULL NULLNULLNULLNULLNULLNULL");
		}
	}
	
	public static void registerListener(final NetworkConnChangeListener listener) {
		mListener = listener;
	}
	
	public static void unRegisterListener() {
		mListener = null;
	}
	
	public interface NetworkConnChangeListener {
		public void networkChanged(int status);
	}

	
}
