package com.talvorix.paysdk.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServerStub;

public class PayH5LMActivityTest extends ScreenTestBase {

    private PayH5LMActivity openPay(int thirdType, int testMode, boolean encryptKey) {
        PayH5LMActivity.launch(app, "app1", "co-77", thirdType, testMode, "en", false, encryptKey);
        return loaded(startedScreen(PayH5LMActivity.class));
    }

    @Test
    public void encryptedAndPlainRunsLoadThePayPage() {
        PayH5LMActivity sealed = openPay(3, 1, false);
        assertEquals(stubAddress + "/h5/pay?app_type=credit_getout&co_data=co-77", shadowOf(sealed.webView).getLastLoadedUrl());
        assertTrue(lastReceived().startsWith("POST /pay/h5url nonce="));
        assertFalse(lastReceived().contains("co-77"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, sealed.webView.getSettings().getMixedContentMode());

        PayH5LMActivity plain = openPay(5, 2, false);
        assertEquals(stubAddress + "/h5/pay?app_type=autopay_sign&co_data=co-77", shadowOf(plain.webView).getLastLoadedUrl());
        assertTrue(lastReceived().contains("\"co_data\":\"co-77\""));
    }

    @Test
    public void aThirdTypeOutsideTwoToFiveCloses() {
        assertTrue(openPay(9, 1, false).isFinishing());
    }

    @Test
    public void aReplyThatDoesNotDecodeShowsItsMessageAndCloses() {
        // The stand-in holds the test server's salt only, so a live-mode request and its reply do not open.
        PayH5LMActivity screen = openPay(2, 0, false);

        assertTrue(screen.isFinishing());
        assertEquals("服务器开小差了，请稍后再试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payResultsReachTheEntryPayActivity() {
        PayH5LMActivity screen = openPay(4, 1, false);
        page(screen).onPayResultCall(0, "paid");

        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.talvorix.paysdk.lmapi.LmEntryPayActivity", result.getComponent().getClassName());
        Bundle extras = result.getExtras();
        assertEquals(0, extras.getInt("_lmapi_baseresp_errcode"));
        assertEquals("paid", extras.getString("_lmapi_baseresp_errstr"));
        assertEquals("", extras.getString("_lmapi_baseresp_data"));
        assertEquals(4, extras.getInt("_lmapi_command_type"));
        assertTrue(screen.isFinishing());

        PayH5LMActivity scored = openPay(2, 1, false);
        page(scored).onPayResultCall(-1, "cancelled", "score-9");
        extras = shadowOf(scored).getNextStartedActivity().getExtras();
        assertEquals(-1, extras.getInt("_lmapi_baseresp_errcode"));
        assertEquals("score-9", extras.getString("_lmapi_baseresp_data"));
        assertEquals(2, extras.getInt("_lmapi_command_type"));
    }

    @Test
    public void backRunsThePagesOnBackPressed() {
        PayH5LMActivity screen = openPay(2, 1, false);
        screen.onBackPressed();

        assertEquals("javascript:onBackPressed()", shadowOf(screen.webView).getLastLoadedUrl());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void callDataPostsItsParamsAndCallsBackWithTheDecodedReply() {
        PayH5LMActivity screen = openPay(2, 1, true);
        int before = PayServerStub.RECEIVED.size();
        page(screen).callData("{\"callback\":\"noParams\"}");
        page(screen).callData("{\"callback\":\"cb\",\"params\":{\"amount\":\"5\"}}");
        await(() -> shadowOf(screen.webView).getLastEvaluatedJavascript() != null);

        String js = shadowOf(screen.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:cb({\"code\":0,\"msg\":\"unpaid\""));
        assertTrue(js, js.contains("\"amount\":\"5\""));
        assertTrue(js, js.contains("\"noscan\":1"));
        assertEquals(before + 1, PayServerStub.RECEIVED.size());
        assertTrue(lastReceived().startsWith("POST /pay/api nonce="));
    }
}
