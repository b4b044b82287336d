/*
 * A list that IabHelper's inventory query fills and that is handed out only as copies.
 */
package com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases owned and not yet consumed, as the last inventory query found them.
 */
public class Inventory {
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	/**
	 * Package-private, so only classes in this package can add purchases.
	 */
	void addPurchase(Purchase purchase) {
		purchases.add(purchase);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
