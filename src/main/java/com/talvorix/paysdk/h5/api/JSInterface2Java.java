/*
 * Receives calls from JavaScript in a web page and passes each one, with its arguments, to the
 * single JsCallback given to setJsCallBack, which must be set before the page starts calling in.
 * The methods run on the web view's bridge thread, so the callback handles any move to the main
 * thread itself.
 */
package com.talvorix.paysdk.h5.api;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

/**
 * Js 调用的适配器
 */
public class JSInterface2Java {
    private JsCallback jsCallBack;

    @JavascriptInterface
    public void callData(String params) {
        jsCallBack.callData2(params);
    }

    @JavascriptInterface
    public void closePage(int type) {
        //type = 0 页面直接关闭,其他值弹出询问框
        if (jsCallBack != null) {
            jsCallBack.closePage2(type);
        }
    }

    @JavascriptInterface
    public void getLoginCodeSuccess(String code) {
        if (jsCallBack != null) {
            jsCallBack.onLoginCodeSuccess(code);
        }
    }

    /**
     * 支付结果回调接口
     * @param resultCode
     * @param msg
     */
    @JavascriptInterface
    public void onPayResultCall(int resultCode, String msg) {
        if (jsCallBack != null) {
            // The two-argument form passes an empty scorecb, so both overloads reach the same
            // callback method.
            jsCallBack.onPayResult(resultCode, msg, "");
        }
    }

    /**
     * 支付结果回调接口
     * 可能返回 scorecb 值
     * @param resultCode
     * @param msg
     */
    @JavascriptInterface
    public void onPayResultCall(int resultCode, String msg, String scorecb) {
        if (jsCallBack != null) {
            jsCallBack.onPayResult(resultCode, msg, scorecb);
        }
    }

    @JavascriptInterface
    public void onAuthResultCall(int resultCode, String msg) {
        if (jsCallBack != null) {
            jsCallBack.onAuthResult(resultCode, msg);
        }
    }

    @JavascriptInterface
    public void openSystemWeb(String url) {
        // A null or empty url is dropped here, so openSystemWeb2 gets real text when called from
        // this path.
        if (jsCallBack != null && !TextUtils.isEmpty(url)) {
            jsCallBack.openSystemWeb2(url);
        }
    }

    public void setJsCallBack(JsCallback jsCallBack) {
        this.jsCallBack = jsCallBack;
    }

    /**
     * Implemented by the screen hosting the page; methods ending in 2 are the targets of the
     * bridge methods with the same base name.
     */
    public interface JsCallback {
        void closePage2(int type);
        void callData2(String params);
        void onPayResult(int resultCode, String msg, String scorecb);
        void onAuthResult(int resultCode, String msg);

        void openSystemWeb2(String url);

        void onLoginCodeSuccess(String code);

    }

}
