/*
 * Hosts a payment web page in a WebView built in code and exposes the JSInterface2Java bridge to
 * it, with this activity as the callback. onCreate reads the intent extras first and then builds
 * and configures the WebView, because the user agent carries the language read from the intent.
 * When the page calls callData, sendPayRequest turns the page's JSON into a signed POST body and
 * sends it on a lazily made request queue. It then hands the decoded reply back to the page by
 * running the page's named JavaScript callback. closePage, back presses and the lifecycle methods
 * tie the page to the activity.
 */
package com.talvorix.paysdk.h5.base;

import network.HttpManager;
import network.RequestMethod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talvorix.paysdk.h5.api.JSInterface2Java;

import request.Request;
import request.RequestQueue;
import request.Response;
import request.ResponseListener;

import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiHelper;
import api.HashUtils;
import util.EnvironmentChecker;
import util.RequestHelper;

public class PayWebActivity extends Activity implements JSInterface2Java.JsCallback {
    /**
     * 发起支付等请求需要的appId
     */
    public String appId;
    public int thirdType; // 第三方应用的 type
    public String authScope = "";
    public String language = "";
    /**
     * Read from the is_test extra; with value 2 and encryptKey false, the request and the reply
     * decoding pass false as the encryption flag, and any other combination passes true.
     */
    public int testMode = 0;
    public boolean supportScan = false; // 支持扫码
    public boolean encryptKey = false; // 是否加密请求
    /**
     * The one bridge object, registered with the page under the name JSInterface2Java in
     * configureWebView.
     */
    private final JSInterface2Java jsInterface = new JSInterface2Java();
    /**
     * The screen's request queue; onDestroy cancels what is still pending in it.
     */
    protected RequestQueue mRequestQueue;

    /**
     * Names of intent extras; readIntentExtras reads the app id, third type, test, scan, language
     * and encryption ones.
     */
    public static String appIdKey = "app_id";
    public static String paySignDataKey = "pay_sign_data";
    public static String thirdTypeKey = "third_type";
    public static String authScopeKey = "auth_scope";
    public static String entryActivityName =".lmapi.LmEntryActivity";
    public static String entryPayActivityName =".lmapi.LmEntryPayActivity";
    public static String isTestKey = "is_test";
    public static String supportScanKey = "support_scan";
    public static String languageKey = "language";
    public static String encryptKeyKey = "key_encypt";

    public String h5Url;
    public WebView webView;
    public static String logTag = "lemasdk";

    @SuppressLint("JavascriptInterface")
    private void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Appends the language tag to the default user agent, e.g. lang-en, so readIntentExtras
        // must run before this or the tag carries the field's initial value.
        String ua = webSettings.getUserAgentString() + " android sdk version.1.version lang-" + language;
        webSettings.setUserAgentString(ua);
        // 注册js 接口到 webview 中
        webView.addJavascriptInterface(jsInterface, "JSInterface2Java");
        // Makes this activity the bridge's target, so JavaScript calls reach the JsCallback
        // methods below.
        jsInterface.setJsCallBack(this);
        Log.d(logTag, "UA=" + webSettings.getUserAgentString());
    }

    private void sendPayRequest(final String data, String appId, String authScope, final int testMode) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Page data without a params object is ignored with no reply, so the page's callback
            // never runs.
            if (!jsonObject.has("params")) {
                return;
            }
            HttpManager.init(this);
            String url = ApiHelper.getPayUrl(testMode);
            // Created on the first request and reused for every later one.
            if (mRequestQueue == null) {
                mRequestQueue = HttpManager.newRequestQueue();
            }
            JSONObject body = new JSONObject();
            // optString gives an empty name when callback is missing, and that empty name still
            // goes into the reply script below.
            String callBack = jsonObject.optString("callback");
            JSONObject params = jsonObject.optJSONObject("params");
            // 固定的对接参数
            try {
                body.put("from", "android");
                // noscan is the inverse of supportScan: true sends 0 and false sends 1.
                body.put("noscan", supportScan ? 0 : 1);
                // Whole seconds, e.g. 12345 ms becomes 12.
                body.put("t", System.currentTimeMillis() / 1000);
                // 页面传递过来的参数
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each page value is copied as a string, so {"amount":100} becomes
                    // "amount":"100", and a page key named from, noscan or t replaces the fixed
                    // value above.
                    String value = params.optString(key);
                    body.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final Request<String> stringRequest = HttpManager.createStringRequest(url, RequestMethod.POST);
            // 加密的key
            String nonce = HashUtils.hash(System.currentTimeMillis() + ApiHelper.getClientInfo(this) + new SecureRandom().nextLong());
            String sig = ApiHelper.createKey(testMode, nonce);
            // onSucceed decodes the reply with the same flag expression and sig, so the two must
            // stay in step.
            ApiHelper.setEncryptedBody(!(testMode == 2 && !encryptKey), sig, nonce, stringRequest, body.toString());

            RequestHelper.prepare(url, stringRequest, RequestMethod.POST);
            mRequestQueue.add(0, stringRequest, new ResponseListener<String>() {
                @Override
                public void onStart(int what) {
                }
                @Override
                public void onFailed(int what, Response<String> response) {
                    // A failed request shows the exception message and closes the screen.
                    Toast.makeText(PayWebActivity.this, "Request error:"+response.getException().getMessage(), Toast.LENGTH_LONG)
                            .show();
                    PayWebActivity.this.finish();
                }
                @Override
                public void onFinish(int what) {
                }
                @Override
                public void onSucceed(int what, Response<String> response) {
                    String ret = "";
                    // Only a non-null response is decoded and passed on; otherwise the page gets
                    // no reply.
                    if (response != null) {
                        ret = ApiHelper.decodeResponse(!(testMode == 2 && !encryptKey), sig, response.get());
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // 4.4 以后的版本加载js 方式
                                String stringBuilder = "javascript:" + callBack + "(" + ret + ")";
                                webView.evaluateJavascript(stringBuilder, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                            } else {
                                // Before API 19 there is no evaluateJavascript, so the same script
                                // is run by loading it as a javascript: URL.
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append("javascript:").append(callBack).append("(").append(ret).append(")");
                                webView.loadUrl(stringBuilder.toString());
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Toast.makeText(PayWebActivity.this, "服务器开小差了，请稍后再试！", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPayResult(int resultCode, String msg, String scorecb) {
    }

    @Override
    public void onLoginCodeSuccess(String code) {
    }

    @Override
    public void openSystemWeb2(String url) {
        // 打开系统浏览器
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);

    }

    @Override
    public void callData2(String data) {
        // Passes the appId, authScope and testMode read from the intent; sendPayRequest reads
        // supportScan and encryptKey straight from the fields.
        sendPayRequest(data, appId, authScope, testMode);
    }

    @Override
    public void onAuthResult(int resultCode, String msg) {
    }

    public void notifyPageBackPressed() {
        // Asks the page to handle back itself through its global onBackPressed function; it needs
        // webView, so it only works after onCreate has built the view and before onDestroy clears
        // it.
        webView.loadUrl("javascript:onBackPressed()");
    }

    @Override
    public void closePage2(int type) {
        Log.d(logTag, "closePage == " + "status=" + type);
        if (type == 0) {
            finish();
        } else {
            // The page calls in on the web view's bridge thread; the dialog needs the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showExitDialog();
                }
            });
        }
    }

    public void showError(int code, String msg, String details) {
        if (isFinishing()) {
            return;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void readIntentExtras(Intent intent) {

        try {
            // The test, scan and encryption flags keep their field defaults when the extra is
            // absent.
            testMode = getIntent().getIntExtra(PayWebActivity.isTestKey, testMode);
            supportScan = getIntent().getBooleanExtra(PayWebActivity.supportScanKey, supportScan);
            encryptKey = getIntent().getBooleanExtra(PayWebActivity.encryptKeyKey, encryptKey);
            language = getIntent().getStringExtra(PayWebActivity.languageKey);
            // Any language other than the three supported ones, including a missing extra, falls
            // back to en, e.g. "fr" becomes "en".
            if (!"zh-cn".equals(language) && !"en".equals(language) && !"km".equals(language)) {
                language = "en";
            }

            // These two read from the intent passed in and the lines above read from getIntent();
            // onCreate passes getIntent(), so both read the same extras.
            thirdType = intent.getIntExtra(PayWebActivity.thirdTypeKey, 0);
            appId = intent.getStringExtra(PayWebActivity.appIdKey);
        } catch (Exception e) {
            finish();
            return;
        }
        // With no appId the screen stays open behind a warning whose button closes it, and
        // onCreate still goes on to build the WebView.
        if (TextUtils.isEmpty(appId)) {
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage("必须配置需要打开的url 站点,参数appId，请在发起支付、授权类的入口中配置appId")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    public boolean shouldOverrideUrl(WebView view, String url) {
        // Returning false lets the WebView load every URL itself; a subclass can override this to
        // intercept navigation.
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // 检测支付环境是否安全
        if (EnvironmentChecker.isUnsafe(this)) {
            showError(-7, "启动失败，检测到当前支付环境不安全！","");
            return;
        }
        Intent intent;
        try {
            intent = getIntent();
        } catch (Exception e) {
            finish();
            return;
        }
        if (intent == null) {
            finish();
            return;
        }
        readIntentExtras(intent);
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(linearLayout, linearLayoutParams);
        webView = new WebView(getApplicationContext());
        configureWebView(webView);
        linearLayoutParams.weight = 1;
        webView.setVisibility(View.VISIBLE);
        linearLayout.addView(webView, linearLayoutParams);
        // These settings run after configureWebView, so they add to or repeat what it set.
        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(false);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebViewClient(new PayWebViewClient());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling pending requests keeps onSucceed from reaching a WebView that is destroyed
        // and cleared below.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll();
        }
        if (webView != null) {
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // Clearing the field makes onPause, onResume and this method skip the destroyed view.
            webView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            // pauseTimers pauses timers for every WebView in the process, and onResume restarts
            // them before resuming this view.
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    private void showExitDialog() {
        String msg;
        String confirm;
        // Picks the dialog text by language; any value other than zh-cn or km gets English.
        if (language.equals("zh-cn")) {
            msg = "是否确定退出？";
            confirm = "退出";
        } else if (language.equals("km")) {
            msg = "តើអ្នកប្រាកដជាចាកចេញឬ?";
            confirm = "បោះបង់ការសិក្សា";
        } else {
            msg = "Are you sure to exit?";
            confirm = "Exit";
        }
        // The only button closes the screen; dismissing the dialog any other way leaves the page
        // open.
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    public class PayWebViewClient extends WebViewClient {

        /**
         * The private constructor means only PayWebActivity can create this client, and onCreate
         * makes one.
         */
        private PayWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrl(view, url);
        }
    }
}
