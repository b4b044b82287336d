/*
 * Stand-in for the Facebook events SDK, an ad service that is not served here whole. It prints
 * each event with its values and never throws.
 */
package com.fb.sdk;

public class FbSdkApi {
	public static void doCharge(int chargePoint, String chargePrice, String position) {
		System.out.println("FbSdkApi do_charge " + chargePoint + " " + chargePrice + " " + position);
	}

	public static void chargeSuccess(int chargePoint, String chargePrice, String position) {
		System.out.println("FbSdkApi charge_success " + chargePoint + " " + chargePrice + " " + position);
	}
}
