/*
 * Reads the asset once, on the first getInstance call, into fields that every later caller shares;
 * the Context of later calls is ignored. A failure anywhere during parsing is printed and leaves
 * whatever had been read up to that point.
 */
package com.zenlenia.LtPayJoySdk.config;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * 计费配置文件 assets/channel_config.json：Channel、gpKey 和商品列表。
 * A missing key gives null, or an empty product list.
 */
public class ChannelConfig {
	private static ChannelConfig instance = null;
	private String channel = null;
	private String gpKey = null;
	private ArrayList<PayProduct> products = new ArrayList<PayProduct>();

	/**
	 * 计费点：id 是计费点编号，sku 是 Google Play 商品 id
	 */
	public static class PayProduct {
		public String id;
		public String sku;
		public String price;
	}

	private ChannelConfig(Context context) {
		try {
			InputStream is = context.getAssets().open("channel_config.json");
			// The \\A delimiter makes next() return the whole stream as one token; an empty file
			// throws NoSuchElementException, which is caught below.
			JSONObject json = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
			is.close();
			channel = json.optString("Channel", null);
			gpKey = json.optString("gpKey", null);
			JSONArray list = json.optJSONArray("products");
			// A missing products array leaves the list empty; an element that is not an object
			// throws, keeping the products read before it.
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				PayProduct product = new PayProduct();
				product.id = item.optString("id", null);
				product.sku = item.optString("sku", null);
				product.price = item.optString("price", null);
				products.add(product);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ChannelConfig getInstance(Context context) {
		if (instance == null) {
			instance = new ChannelConfig(context);
		}
		return instance;
	}

	public String getChannel() {
		return channel;
	}

	public String getGpKey() {
		return gpKey;
	}

	public ArrayList<PayProduct> getProducts() {
		// The shared list itself is returned, so one caller's changes reach every other caller.
		return products;
	}
}
