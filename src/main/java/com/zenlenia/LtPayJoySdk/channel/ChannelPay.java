/*
 * Abstract billing method: canPay checks availability, and pay starts a charge with varargs data.
 */
package com.zenlenia.LtPayJoySdk.channel;

import android.app.Activity;

/**
 * 一种计费方式的抽象，向外提供计费接口
 * 
 */
public abstract class ChannelPay {

	public abstract void pay(Activity act, Object... data);

	public abstract boolean canPay(Activity act);
}
