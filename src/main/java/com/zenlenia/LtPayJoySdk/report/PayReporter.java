/*
 * Uploads billing statistics. uploadLog builds a JSON record with the charge, the cgId meta-data,
 * package, device and SIM details on a new thread, then posts it to UrlConfig.URL_PAY_LOG via
 * postRequest. The singleton keeps the Context from the first getInstance call, and the worker
 * thread uses it.
 */
package com.zenlenia.LtPayJoySdk.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.common.UrlConfig;
import com.zenlenia.LtPayJoySdk.LtPayJoys;
import com.zenlenia.LtPayJoySdk.util.ReportSender;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 计费日志上传，包含cgId
 *
 */
public class PayReporter {
	private Context context = null;
	public static PayReporter instance;

	private PayReporter(Context ctx) {
		this.context = ctx;
	}

	/**
	 * 获取SDK 实例
	 * 
	 * @param ctx
	 * @return
	 */
	public static PayReporter getInstance(Context ctx) {
		// Later calls return the first instance and ignore their ctx.
		if (instance == null) {
			instance = new PayReporter(ctx);
		}
		return instance;
	}
	
	/**
	 * 发送HTTP 请求
	 * 
	 * @param urlStr
	 * @param param
	 * @return
	 */
	public static String postRequest(String urlStr, String param) {
		// Stays empty unless the server answers 200, so callers get "" for any other status and
		// for any exception.
		StringBuffer data = new StringBuffer();
		try {
			URL url = new URL(urlStr);

			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(20000);// 连接超时
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			connection.connect();
			// A null or empty param sends a POST with no body.
			if (param != null && !"".equals(param)) {
				OutputStream os = connection.getOutputStream();
				OutputStreamWriter ows = new OutputStreamWriter(os);
				BufferedWriter writer = new BufferedWriter(ows);
				writer.write(param);
				writer.flush();
				writer.close();
				ows.close();
				os.close();
			}
			int responseCode = connection.getResponseCode();

			if (responseCode == 200) {
				InputStream is = connection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(isr);
				String text;

				// Each line gets a line separator appended, and the final trim drops the last one,
				// so a body with lines a and b comes back as a, separator, b.
				while ((text = reader.readLine()) != null) {
					data.append(text);
					data.append(System.getProperty("line.separator"));
				}
				reader.close();
				isr.close();
				is.close();
			}
			connection.disconnect();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return data.toString().trim();
	}
	
	public static String getGameId(Context ctx){
		try {
			ApplicationInfo appInfo = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(),
							PackageManager.GET_META_DATA);
			// Reads the cgId entry of the application meta-data. A missing metaData bundle throws
			// inside the try and yields "", while a missing key returns null, which uploadLog
			// checks.
			return appInfo.metaData.getString("cgId");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * 上传统计信息
	 * 
	 * @param type
	 * @param chargePoint
	 * @param price
	 * @param result
	 */
	public synchronized void uploadLog(final int type, final int chargePoint,
			final String price, final int result) {
		// The synchronized lock only covers starting the thread; the upload itself runs on the new
		// thread, and its failures are only printed.
		new Thread() {
			public void run() {
				try {
					JSONObject jObj = new JSONObject();
					jObj.put("type", type);
					jObj.put("chargePoint", chargePoint);
					jObj.put("result", result);
					jObj.put("price", price);

					String cgID = getGameId(context);
					// cgId is split on underscores, e.g. "12_34" gives channelId 12 and gameId 34;
					// without an underscore neither field is added.
					if (cgID != null && !cgID.equals("") && cgID.contains("_")) {
						String channelIdStr = cgID.split("_")[0];
						cgID = cgID.split("_")[1];
						jObj.put("gameId", cgID);
						jObj.put("channelId", channelIdStr);
					}
					jObj.put("packageName", context.getPackageName());

					TelephonyManager simMgr = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					String simOperator = simMgr.getSimOperator(); // SIM卡运营商代码（MCC+MNC）
					// A null operator code is sent as an empty mnc.
					if (simOperator == null || "".equals(simOperator)) {
						simOperator = "";
					}
					String androidId = Settings.Secure.getString(
							context.getContentResolver(), Settings.Secure.ANDROID_ID);

					jObj.put("androidVersion", Build.VERSION.RELEASE);
					jObj.put("androidId", androidId);
					jObj.put("mnc", simOperator);
					jObj.put("payVersion", LtPayJoys.cur_pay_version);

					// appendInfo receives the object before it is serialized, so anything it adds
					// is posted too; the server response is ignored.
					ReportSender.getInstance().appendInfo(context, jObj);
					postRequest(UrlConfig.URL_PAY_LOG, jObj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
