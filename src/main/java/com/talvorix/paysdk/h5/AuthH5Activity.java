/*
 * Authorization screen that first asks a server for a page address, then shows that page in the
 * inherited WebView. onCreate reads the scope and calls requestH5Url, which queues a GET with the
 * app id and scope. On success the response's data.h5_url is loaded through loadH5Page; an error,
 * an empty address or bad JSON shows a toast and finishes. The page's callbacks, onAuthResult and
 * onLoginCodeSuccess, both go through showError, which sends the result to the host app's entry
 * activity and closes this screen. onDestroy cancels any request still pending.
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
import request.RequestQueue;
import request.Response;
import request.ResponseListener;

import util.LogUtils;
import util.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiHelper;

/**
 * 授权H5页面
 */
public class AuthH5Activity extends PayWebActivity {
    /**
     * Kept as fields so onDestroy can cancel them if the screen closes before the response
     * arrives.
     */
    private RequestQueue requestQueue;
    private Request<String> request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before requestH5Url because it is sent as the scope parameter; appId and testMode
        // are inherited fields used as they stand.
        authScope = getIntent().getStringExtra(authScopeKey);
        requestH5Url(appId, authScope, testMode);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (request != null && !request.isCancelled()) {
            request.cancel();
        }

        // cancelAll runs only while the queue still has unstarted or unfinished work.
        if (requestQueue != null && (requestQueue.unfinishedCount() > 0 || requestQueue.unstartedCount() > 0)) {
            requestQueue.cancelAll();
        }

        // Dropping the references keeps the queue and request from outliving the activity.
        request = null;
        requestQueue = null;
    }


    /**
     * 加载获取到的H5地址
     */
    private void loadH5Page() {
        LogUtils.logWithTag(logTag, "onLMAuthH5UrlSuccess:" + h5Url);
        if (webView != null) {
            webView.loadUrl(h5Url);
        }
    }

    public static void launch(Context context, String appId, String authScope, int testMode, String language, boolean supportScan, boolean encryptKey) {
        Intent launchAuth = new Intent(context, AuthH5Activity.class);
        // A context that is not an Activity, such as an Application, has no task to join, so
        // Android needs FLAG_ACTIVITY_NEW_TASK to start the screen.
        if (!(context instanceof Activity)) {
            launchAuth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        launchAuth.putExtra(authScopeKey, authScope);
        launchAuth.putExtra(appIdKey, appId);
        // Type 1 marks authorization, while PayH5LMActivity uses types 2 to 5 for payment flows.
        launchAuth.putExtra(thirdTypeKey, 1);
        launchAuth.putExtra(isTestKey, testMode);
        launchAuth.putExtra(supportScanKey, supportScan);
        launchAuth.putExtra(encryptKeyKey, encryptKey);
        launchAuth.putExtra(languageKey, language);
        context.startActivity(launchAuth);
    }


    private void requestH5Url(String appId, String authScope, int testMode) {
        // Must run before newRequestQueue and createStringRequest are called.
        HttpManager.init(this);
        String url = ApiHelper.getAuthH5Url(testMode);
        requestQueue = HttpManager.newRequestQueue();
        request = HttpManager.createStringRequest(url, RequestMethod.GET);
        // The scope comes from the caller, while state, no_redirect_uri and response_type are
        // fixed values.
        request.add("appid", appId)
                .add("scope", authScope)
                .add("state", "state")
                .add("no_redirect_uri", "1")
                .add("response_type", "code")
                .add("from", "android");
        // Called only after every parameter is added; the request is then queued with id 0.
        RequestHelper.prepare(url, request, RequestMethod.GET);
        requestQueue.add(0, request, new ResponseListener<String>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onFailed(int what, Response<String> result) {
                // The error message comes from the response's exception, and the screen closes, so
                // no page is shown.
                Toast.makeText(AuthH5Activity.this, "Request error:" + result.getException().getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onFinish(int what) {

            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                if (response != null) {
                    try {
                        // A missing data object and an empty h5_url both leave h5Url empty; for
                        // example, {"msg":"x"} shows the toast "x" and finishes.
                        JSONObject jsonObject = new JSONObject(response.get());
                        JSONObject data = jsonObject.optJSONObject("data");
                        h5Url = data != null ? data.optString("h5_url") : "";
                        if (h5Url.isEmpty()) {
                            String msg = jsonObject.optString("msg");
                            Toast.makeText(AuthH5Activity.this, TextUtils.isEmpty(msg) ? "H5地址不能为空" : msg, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }

                        LogUtils.log("getLMAuthH5Url:" + h5Url);
                        loadH5Page();

                    } catch (JSONException e) {
                        // Malformed JSON is handled like an empty address: a generic toast, then
                        // finish.
                        e.printStackTrace();
                        Toast.makeText(AuthH5Activity.this, "服务器开小差了，请稍后再试！", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onAuthResult(int code, String msg) {
        // A result without a login code sends an empty token.
        showError(code,msg,"");
    }

    @Override
    public void onLoginCodeSuccess(String loginCode) {
        // Success is reported as code 0, with the login code passed as the token.
        showError(0, "授权成功", loginCode);
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        LogUtils.logWithTag(logTag, "shouldOverrideUrlLoading=" + url);
        // Http and https links are reloaded in the same WebView; any other scheme is swallowed.
        // Both branches return true, so the WebView never navigates by itself.
        if (url.startsWith("http") || url.startsWith("https")) {
            view.loadUrl(url);
        } else {
            return true;
        }

        return true;
    }

    @Override
    public void showError(int errorCode, String msg, String requestId) {
        // These keys form the result bundle that the host entry activity reads.
        Bundle bundle = new Bundle();
        bundle.putInt("_lmapi_baseresp_errcode", errorCode);
        bundle.putString("_lmapi_baseresp_errstr", msg);
        // Command type 1 matches the thirdType value that launch sets for authorization.
        bundle.putInt("_lmapi_command_type", 1);//授权
        bundle.putString("_lmapi_sendauth_resp_token", requestId);
        bundle.putString("_lmapi_sendauth_resp_state", "login");

        try {
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // The target class name is the host package name plus entryActivityName, so the result
            // goes back into the calling app.
            intent.setComponent(new ComponentName(getPackageName(), getPackageName() + entryActivityName));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the screen closes even when startActivity throws, for example if
            // the entry activity is missing.
            AuthH5Activity.this.finish();
            AuthH5Activity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }

    @Override
    public void onBackPressed() {
        // Closes without sending any result to the entry activity.
        AuthH5Activity.this.finish();
    }
}
