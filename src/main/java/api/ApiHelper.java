package api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import request.Request;
import util.LogUtils;

/**
 * The pay server's addresses, and how a request body and its reply are sealed between the SDK and
 * the server. testMode 0 is the live server, any other value the test server; the system
 * properties paysdk.live.server and paysdk.test.server point either elsewhere.
 */
public class ApiHelper {
    private static final String LIVE_SERVER = "https://pay.talvorix.com";
    private static final String TEST_SERVER = "https://pay-test.talvorix.com";
    /** Mixed into each request's key; the server with the same salt derives the same key. */
    private static final String LIVE_SALT = "paysdk-live";
    private static final String TEST_SALT = "paysdk-test";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    private static String server(int testMode) {
        return testMode == 0
                ? System.getProperty("paysdk.live.server", LIVE_SERVER)
                : System.getProperty("paysdk.test.server", TEST_SERVER);
    }

    public static String getAuthH5Url(int testMode) {
        return server(testMode) + "/auth/h5url";
    }

    public static String getPayH5Url(int testMode) {
        return server(testMode) + "/pay/h5url";
    }

    public static String getPayUrl(int testMode) {
        return server(testMode) + "/pay/api";
    }

    public static String getClientInfo(Context context) {
        return context.getPackageName() + Build.MODEL
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The request's key: a digest of the server's salt and the request's nonce.
     */
    public static String createKey(int testMode, String nonce) {
        return HashUtils.hash((testMode == 0 ? LIVE_SALT : TEST_SALT) + nonce);
    }

    /**
     * Encrypted, the body goes as the form fields data (sealed with the key) and nonce; otherwise
     * as plain JSON.
     */
    public static void setEncryptedBody(boolean encrypt, String key, String nonce, Request<?> request, String body) {
        if (!encrypt) {
            request.setBody(body, "application/json");
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(body.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
            request.add("nonce", nonce).add("data", Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt the request", e);
        }
    }

    /**
     * Opens a reply sealed with the key. A reply that does not open gives "".
     */
    public static String decodeResponse(boolean encrypt, String key, String reply) {
        if (!encrypt) {
            return reply;
        }
        try {
            byte[] data = Base64.decode(reply, Base64.DEFAULT);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtils.log("decodeResponse failed: " + e);
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 32, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
