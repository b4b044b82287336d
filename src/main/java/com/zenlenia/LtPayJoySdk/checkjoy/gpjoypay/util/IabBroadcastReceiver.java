/*
 * Forwards each broadcast it receives to a single listener callback that takes no arguments.
 */
package com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener of each broadcast it gets, such as Play's PURCHASES_UPDATED.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener listener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Neither the intent's action nor its extras are read, so which broadcasts trigger the
		// callback depends only on the filter the receiver is registered with.
		listener.receivedBroadcast();
	}
}
