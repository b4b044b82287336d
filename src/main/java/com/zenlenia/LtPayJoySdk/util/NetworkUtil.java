/*
 * Static connectivity check plus toast and single-button dialog helpers reached through one lazily
 * created instance.
 */
package com.zenlenia.LtPayJoySdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 网络检测和提示
 */
public class NetworkUtil {
	private static NetworkUtil instance = null;

	public static NetworkUtil getInstance() {
		if (instance == null) {
			instance = new NetworkUtil();
		}
		return instance;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no network, and a network that is only
		// connecting also gives false.
		return info != null && info.isConnected();
	}

	public void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public void showMessage(Activity act, String msg) {
		// The button has no listener, so pressing it only dismisses the dialog.
		new AlertDialog.Builder(act).setMessage(msg).setPositiveButton("确定", null).show();
	}
}
