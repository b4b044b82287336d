package com.zenlenia.LtPayJoySdk;

/**
 * 
 * 付费结果的回调接口
 * 
 */
public interface PayResultCallback {

	/**
	 * 付费请求结果
	 * 
	 * @param code
	 *            结果代码
	 * @param reason
	 *            附加信息（计费点、支付字符串等）
	 */
	public void onPayResult(int code, String[] reason);

}
