/*
 * Singleton that picks the billing channel from ChannelConfig during init and routes charge
 * requests to it. When no channel was set up or pay throws, charge reports code 2 to the given
 * callback. unityCallback forwards results to Unity and needs the static handleName to be set
 * first. silentCallback builds the same result string but only logs it.
 */
package com.zenlenia.LtPayJoySdk.payment;

import android.app.Activity;
import android.util.Log;

import com.zenlenia.LtPayJoySdk.LtPayJoys;
import com.zenlenia.LtPayJoySdk.PayResultCallback;
import com.zenlenia.LtPayJoySdk.channel.ChannelPay;
import com.zenlenia.LtPayJoySdk.checkjoy.gpjoypay.GpPayChannel;
import com.zenlenia.LtPayJoySdk.config.ChannelConfig;
import com.zenlenia.LtPayJoySdk.util.NetworkUtil;
import com.unity3d.player.UnityPlayer;

/**
 * 单例模式 负责计费管理
 *
 */
public class PaymentManager {
    private static PaymentManager instance = null, cachedInstance = null;
    private ChannelPay channelImpl = null;
    public static String handleName;
    private ChannelPay fallbackChannel = null;

    /**
     * Joins the code and each reason with commas, e.g. code 2 and {"7","abc"} give "2,7,abc". It
     * sends that string to handleResult on both the handleName object and the JavaInterface
     * object, and sends nothing while handleName is null or empty.
     */
    public static PayResultCallback unityCallback = new PayResultCallback() {
        @Override
        public void onPayResult(int resultCode, String[] reason) {
            Log.e("PaymentGpPay", " unity payresult");
            String result = resultCode + "";
            if (reason != null && reason.length > 0) {
                for (int i = 0; i < reason.length; i++) {
                    result += "," + reason[i];
                }
            }
            Log.i("PaymentGpPay", "result is " + result);
            if (handleName != null && !handleName.equals("")) {
                UnityPlayer.UnitySendMessage(handleName, "handleResult", result);
                UnityPlayer.UnitySendMessage("JavaInterface", "handleResult",
                        result);
            }

        }

    };

    public static PayResultCallback silentCallback = new PayResultCallback() {
        @Override
        public void onPayResult(int resultCode, String[] reason) {
            Log.e("PaymentGpPay", " unity payresult");
            String result = resultCode + "";
            if (reason != null && reason.length > 0) {
                for (int i = 0; i < reason.length; i++) {
                    result += "," + reason[i];
                }
            }
            Log.i("PaymentGpPay", "result is " + result);

        }

    };

    private PaymentManager() {
    }

    public static PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param act
     */
    public void init(Activity act) {
        Log.d("PaymentGpPay", "游戏界面初始化计费");

        try {
            ChannelConfig cc = ChannelConfig.getInstance(act);
            String channelName = cc.getChannel();
            // With no channel configured, only a message is shown, channelImpl stays null, and
            // every later charge falls through to code 2.
            if (channelName == null || "".equals(channelName)) {
                NetworkUtil.getInstance().showMessage(act, "请确认配置文件Channel值");
            } else {
                // Only the value GP selects an implementation; any other name leaves channelImpl
                // null.
                if (channelName.equals("GP")) {
                    channelImpl = new GpPayChannel();
                }
                if (channelImpl != null) {
                    // The boolean result is not used; the call only runs the channel's own check.
                    channelImpl.canPay(act);
                }
            }
        } catch (Exception e) {

            // An exception here leaves channelImpl as it was, null on a first init, so charges
            // report code 2.
            e.printStackTrace();
        }
    }

    /**
     * 计费接口，无可用计费方式或出错时回调失败
     *
     * @param act
     * @param cb
     * @param payPoint
     */
    public void charge(Activity act, PayResultCallback cb, int payPoint,
                       boolean offerCharge, String payPosition) {
        try {

            if (channelImpl != null) {

                // The channel's pay must unpack the varargs in this order: pay point, pay string,
                // offer flag, position. After a successful hand-off, charge does not call cb
                // itself.
                channelImpl.pay(act, payPoint, LtPayJoys.PayStr, offerCharge,
                        payPosition);
                return;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        // Reached when channelImpl is null or pay threw.
        cb.onPayResult(2, new String[]{String.valueOf(payPoint),
                LtPayJoys.PayStr});

    }
}
