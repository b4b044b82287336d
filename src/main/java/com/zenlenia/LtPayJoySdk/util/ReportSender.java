/*
 * Adds the app's versionName and the device model to a report JSON object in place.
 */
package com.zenlenia.LtPayJoySdk.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/**
 * Adds the fields every report carries that PayReporter does not set itself.
 */
public class ReportSender {
	private static ReportSender instance = null;

	public static ReportSender getInstance() {
		if (instance == null) {
			instance = new ReportSender();
		}
		return instance;
	}

	public void appendInfo(Context context, JSONObject jObj) throws Exception {
		// An unknown package name or a JSON error is not caught here but thrown on to the caller.
		jObj.put("versionName", context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).versionName);
		jObj.put("model", Build.MODEL);
	}
}
