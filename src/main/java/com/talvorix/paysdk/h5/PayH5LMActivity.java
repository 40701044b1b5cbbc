/*
 * Payment screen that turns the signed order data it is given into a server-issued page address
 * and shows that page. onCreate maps thirdType to an app_type string and calls requestPayH5Url.
 * That method posts a JSON body, sealed with a per-request nonce and key, and decodes the reply
 * with the same key before loading data.h5_url. Page results arrive in onPayResult and go through
 * showError to the host app's payment entry activity. The back key is passed on to the page
 * through notifyPageBackPressed.
 */
package com.talvorix.paysdk.h5;

import network.HttpManager;
import network.RequestMethod;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.talvorix.paysdk.h5.base.PayWebActivity;

import request.Request;
import request.Response;
import request.ResponseListener;

import util.LogUtils;
import util.RequestHelper;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiHelper;
import api.HashUtils;

/**
 * 支付H5页面
 */
public class PayH5LMActivity extends PayWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed through unchanged as co_data in the request body.
        String coData = getIntent().getStringExtra(paySignDataKey);
        String appType = "order";
        // Mapping from thirdType to app_type: 2 gives order, 3 gives credit_getout, 4 gives frozen
        // and 5 gives autopay_sign. Any other value, including the 1 used for authorization,
        // closes the screen.
        if (thirdType == 2) {
            appType = "order";
        } else if (thirdType == 3) {
            appType = "credit_getout";
        } else if (thirdType == 4) {
            appType = "frozen";
        } else if (thirdType == 5) {
            appType = "autopay_sign";
        } else {
            finish();
            // The return keeps requestPayH5Url from running after finish.
            return;
        }
        requestPayH5Url(appType, coData, testMode);
    }


    public static void launch(Context context, String appType, String coData, int thirdType, int testMode, String language, boolean supportScan, boolean encryptKey) {
        Intent launchPay = new Intent(context, PayH5LMActivity.class);
        if (!(context instanceof Activity)) {
            launchPay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        launchPay.putExtra(paySignDataKey, coData);
        launchPay.putExtra(isTestKey, testMode);
        launchPay.putExtra(supportScanKey, supportScan);
        launchPay.putExtra(encryptKeyKey, encryptKey);
        launchPay.putExtra(thirdTypeKey, thirdType);
        launchPay.putExtra(appIdKey, appType);
        launchPay.putExtra(languageKey, language);
        context.startActivity(launchPay);
    }


    private void requestPayH5Url(String appType, String coData, int testMode) {
        HttpManager.init(this);
        String url = ApiHelper.getPayH5Url(testMode);
        // The queue goes into the inherited mRequestQueue field rather than a local one.
        mRequestQueue = HttpManager.newRequestQueue();
        JSONObject body = new JSONObject();
        try {
            body.put("app_type", appType);
            body.put("co_data", coData);
            body.put("from", "android");
            // The timestamp is in Unix seconds, so 1700000000123 ms becomes 1700000000.
            body.put("t", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Request<String> request = HttpManager.createStringRequest(url, RequestMethod.POST);
        // The nonce hashes the current time, the client info and a SecureRandom long, so it
        // changes from one request to the next.
        String nonce = HashUtils.hash(System.currentTimeMillis() + ApiHelper.getClientInfo(PayH5LMActivity.this) + Long.toString(new SecureRandom().nextLong()));
        // The listener also uses sig to decode the reply, so both steps share one key.
        String sig = ApiHelper.createKey(testMode, nonce);
        // The flag here must match the one passed to decodeResponse.
        ApiHelper.setEncryptedBody((testMode != 2 || encryptKey), sig, nonce, request, body.toString());
        // Prepared only after the body is set, then queued with id 1.
        RequestHelper.prepare(url, request, RequestMethod.POST);
        mRequestQueue.add(1, request, new ResponseListener<String>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onFailed(int what, Response<String> result) {
                // Logs whatever body came with the failed response before the toast.
                LogUtils.log("response onError=" + result.get());
                Toast.makeText(PayH5LMActivity.this, "Request error:" + result.getException().getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onFinish(int what) {

            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                if (response != null) {

                    // Encryption is on unless testMode is 2 and encryptKey is false; only in that
                    // case is the body read as plain text.
                    String responseStr = ApiHelper.decodeResponse((testMode != 2 || encryptKey), sig, response.get());
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        JSONObject data = jsonObject.optJSONObject("data");
                        // An absent data object or an empty h5_url both lead to the
                        // toast-and-finish branch.
                        h5Url = data != null ? data.optString("h5_url") : "";
                        if (h5Url.isEmpty()) {
                            String msg = jsonObject.optString("msg");
                            Toast.makeText(PayH5LMActivity.this, TextUtils.isEmpty(msg) ? "H5地址不能为空" : msg, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }

                        LogUtils.log("getLMPayH5Url:" + h5Url);
                        if (webView != null) {
                            webView.loadUrl(h5Url);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Undecodable or malformed replies end here with a generic message.
                        Toast.makeText(PayH5LMActivity.this, "服务器开小差了，请稍后再试！", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onPayResult(int errorCode, String msg, String requestId) {
        LogUtils.logWithTag(logTag, "onPayResultCall code=" + errorCode);
        // The requestId is forwarded so the host receives it in the result bundle.
        showError(errorCode,msg,requestId);
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        LogUtils.logWithTag(logTag, "shouldOverrideUrlLoading=" + url);
        // Same rule as the authorization screen: http and https are reloaded here, other schemes
        // are dropped, and true is always returned.
        if (url.startsWith("http") || url.startsWith("https")) {
            view.loadUrl(url);
        } else {
            return true;
        }

        return true;
    }

    @Override
    public void showError(int errorCode, String msg, String requestId) {
        Bundle bundle = new Bundle();
        bundle.putInt("_lmapi_baseresp_errcode", errorCode);
        bundle.putString("_lmapi_baseresp_errstr", msg);
        // Unlike the authorization result, requestId goes under the data key, and the command type
        // is thirdType, so the host can tell the payment kinds apart.
        bundle.putString("_lmapi_baseresp_data", requestId);
        bundle.putInt("_lmapi_command_type", thirdType);//支付
        try {
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // The target is the host package plus entryPayActivityName, not the authorization
            // entry.
            intent.setComponent(new ComponentName(getPackageName(), getPackageName() + entryPayActivityName));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so the screen closes even if the entry activity cannot be started.
            PayH5LMActivity.this.finish();
            PayH5LMActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the page instead of closing the screen, unlike AuthH5Activity.
        notifyPageBackPressed();
    }
}
