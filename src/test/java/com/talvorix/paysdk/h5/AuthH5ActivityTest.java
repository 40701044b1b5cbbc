package com.talvorix.paysdk.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.talvorix.paysdk.h5.api.JSInterface2Java;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

public class AuthH5ActivityTest extends ScreenTestBase {

    private AuthH5Activity openAuth(String appId, String language) {
        AuthH5Activity.launch(app, appId, "userinfo", 1, language, false, false);
        return loaded(startedScreen(AuthH5Activity.class));
    }

    private static void clickDialogButton() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsTheAuthPageTheServerNames() {
        AuthH5Activity screen = openAuth("app1", "km");

        assertEquals("GET /auth/h5url?appid=app1&scope=userinfo&state=state&no_redirect_uri=1&response_type=code&from=android ",
                lastReceived());
        assertEquals(stubAddress + "/h5/auth?appid=app1&scope=userinfo", shadowOf(screen.webView).getLastLoadedUrl());
        assertTrue(screen.webView.getSettings().getUserAgentString().endsWith("lang-km"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void failedRequestsShowTheirErrorAndClose() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("paysdk.test.server", "http://localhost:" + closedPort);
        AuthH5Activity refused = openAuth("app1", "en");
        assertTrue(refused.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Request error:"));

        System.setProperty("paysdk.test.server", stubAddress + "/missing");
        AuthH5Activity notFound = openAuth("app1", "en");
        assertTrue(notFound.isFinishing());
        assertEquals("Request error:HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyWithoutPageAddressShowsItsMessageAndCloses() {
        AuthH5Activity screen = openAuth("", "en");

        assertTrue(screen.isFinishing());
        assertEquals("appid is required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginCodeAndAuthResultReachTheEntryActivity() {
        AuthH5Activity screen = openAuth("app1", "en");
        page(screen).getLoginCodeSuccess("code42");

        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.talvorix.paysdk.lmapi.LmEntryActivity", result.getComponent().getClassName());
        Bundle extras = result.getExtras();
        assertEquals(0, extras.getInt("_lmapi_baseresp_errcode"));
        assertEquals("授权成功", extras.getString("_lmapi_baseresp_errstr"));
        assertEquals(1, extras.getInt("_lmapi_command_type"));
        assertEquals("code42", extras.getString("_lmapi_sendauth_resp_token"));
        assertEquals("login", extras.getString("_lmapi_sendauth_resp_state"));
        assertTrue(screen.isFinishing());

        AuthH5Activity denied = openAuth("app1", "en");
        page(denied).onAuthResultCall(-4, "denied");
        extras = shadowOf(denied).getNextStartedActivity().getExtras();
        assertEquals(-4, extras.getInt("_lmapi_baseresp_errcode"));
        assertEquals("denied", extras.getString("_lmapi_baseresp_errstr"));
        assertEquals("", extras.getString("_lmapi_sendauth_resp_token"));
    }

    @Test
    public void backClosesWithoutAResult() {
        AuthH5Activity screen = openAuth("app1", "en");
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void closePageClosesAtOnceOrAfterTheExitDialog() throws InterruptedException {
        AuthH5Activity screen = openAuth("app1", "en");
        page(screen).closePage(0);
        assertTrue(screen.isFinishing());

        AuthH5Activity asking = openAuth("app1", "zh-cn");
        // The web view calls the page's bridge on a thread of its own.
        JSInterface2Java bridge = page(asking);
        Thread bridgeThread = new Thread(() -> bridge.closePage(1));
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(asking.isFinishing());
        assertEquals("是否确定退出？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("退出", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        clickDialogButton();
        assertTrue(asking.isFinishing());
    }

    @Test
    public void openSystemWebStartsTheBrowserForAUrlOnly() {
        AuthH5Activity screen = openAuth("app1", "en");
        page(screen).openSystemWeb("");
        assertNull(shadowOf(screen).getNextStartedActivity());

        page(screen).openSystemWeb("https://help.example/faq");
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://help.example/faq"), browser.getData());
    }

    @Test
    public void webLinksLoadInPlaceAndOtherSchemesAreSwallowed() {
        AuthH5Activity screen = openAuth("app1", "en");
        WebView webView = screen.webView;

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://pay.example/next"));
        assertEquals("https://pay.example/next", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://pay"));
        assertEquals("https://pay.example/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aRootedDeviceGetsTheUnsafeError() {
        ShadowBuild.setTags("test-keys");
        AuthH5Activity.launch(app, "app1", "userinfo", 1, "en", false, false);
        AuthH5Activity screen = startedScreen(AuthH5Activity.class);

        Bundle extras = shadowOf(screen).getNextStartedActivity().getExtras();
        assertEquals(-7, extras.getInt("_lmapi_baseresp_errcode"));
        assertEquals("启动失败，检测到当前支付环境不安全！", extras.getString("_lmapi_baseresp_errstr"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noAppIdShowsAWarningThatCloses() {
        AuthH5Activity.launch(app, null, "userinfo", 1, "en", false, false);
        AuthH5Activity screen = startedScreen(AuthH5Activity.class);

        assertEquals("警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        clickDialogButton();
        assertTrue(screen.isFinishing());
    }
}
