package com.talvorix.paysdk.h5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talvorix.paysdk.h5.api.JSInterface2Java;
import com.talvorix.paysdk.h5.base.PayWebActivity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServerStub;

/**
 * Points both server settings at the pay server's stand-in, and opens a screen from the intent
 * that its launch() started, as a host app's device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    private static HttpServer server;
    protected Application app;
    protected String stubAddress;

    @Before
    public void pointAtStub() throws IOException {
        if (server == null) {
            server = PayServerStub.start(0);
        }
        stubAddress = PayServerStub.address(server.getAddress());
        System.setProperty("paysdk.test.server", stubAddress);
        System.setProperty("paysdk.live.server", stubAddress);
        PayServerStub.RECEIVED.clear();
        app = RuntimeEnvironment.getApplication();
    }

    /** The screen that launch() started, created and resumed. */
    protected <T extends Activity> T startedScreen(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen once its page is loaded or it has closed. */
    protected static <T extends PayWebActivity> T loaded(T screen) {
        await(() -> screen.isFinishing() || shadowOf(screen.webView).getLastLoadedUrl() != null);
        return screen;
    }

    /** Lets the main thread run what the request's worker handed it, until done holds. */
    protected static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The object the screen registered on its web view for the page's calls. */
    protected static JSInterface2Java page(PayWebActivity screen) {
        return (JSInterface2Java) shadowOf(screen.webView).getJavascriptInterface("JSInterface2Java");
    }

    /** The last request the stand-in received, as "METHOD uri body". */
    protected static String lastReceived() {
        return PayServerStub.RECEIVED.get(PayServerStub.RECEIVED.size() - 1);
    }
}
