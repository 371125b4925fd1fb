/*
 * Tests LoginActivity against a MockWebServer on a fixed port: fetching the encoded configuration,
 * checking an activation code, and opening the sign-up page in WebActivity. startWithConfig queues
 * the configuration answer, starts the activity and waits until AppConfig holds the username taken
 * from it. Later tests queue further answers and read the recorded requests in arrival order.
 */
package com.tellavel.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Configuration, activation, sign-up. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestCase {

    /**
     * Each key gets its lower-case name as its value unless it is overridden below, so UserAgent
     * reads back as "useragent" and M3uURL as "m3uurl".
     */
    private static final String[] KEYS = {"MainURL", "Username", "Password", "Version", "UserAgent", "Banner",
            "Interstitial", "Website", "Facebook", "Message", "UrlUpdate", "BtName", "NotificationID",
            "NotificationName", "NotificationMSG", "AboutMSG", "SignupURL", "ValidateURL", "M3uURL", "AdProvider",
            "DonateLink", "PremiumLink"};

    @Override
    int serverPort() {
        // LoginActivity sends the configuration request to a fixed port, so the server must listen
        // there.
        return 8089;
    }

    /** The configuration as the server encodes it: base64 with one extra character at index 2. */
    private String encodedConfig() throws Exception {
        JSONObject data = new JSONObject();
        for (String key : KEYS)
            data.put(key, key.toLowerCase());
        data.put("MainURL", "http://panel.test:8080").put("Username", "alice")
                .put("ValidateURL", server.url("/validate").toString())
                .put("SignupURL", server.url("/signup").toString());
        // The JSON is wrapped as {"DATA":[data]} and encoded without line breaks.
        String encoded = Base64.encodeToString(new JSONObject().put("DATA", new JSONArray().put(data)).toString().getBytes(), Base64.NO_WRAP);
        // A # is inserted after the first two characters, so "ABCD" becomes "AB#CD"; the app has
        // to drop it before decoding.
        return encoded.substring(0, 2) + "#" + encoded.substring(2);
    }

    private LoginActivity startWithConfig() throws Exception {
        server.enqueue(new MockResponse().setBody(encodedConfig()));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final AppConfig appConfig = new AppConfig(activity);
        // Waits until the configuration is stored, judged by the username it carries.
        waitFor(() -> appConfig.getUsername().equals("alice"));
        return activity;
    }

    @Test
    public void fetchesAndStoresTheConfiguration() throws Exception {
        LoginActivity activity = startWithConfig();
        // The first recorded request is the configuration fetch.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/api.php", request.getPath());
        assertEquals(activity.getString(R.string.auth), request.getHeader("Authorization"));
        AppConfig appConfig = new AppConfig(activity);
        // MainURL is given without a trailing slash and reads back with one.
        assertEquals("http://panel.test:8080/", appConfig.getMainUrl());
        assertEquals("useragent", appConfig.getUserAgent());
        assertEquals("m3uurl", appConfig.getM3uUrl());
    }

    @Test
    public void failedConfigurationRequestIsToasted() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor(() -> "Error Fetching Data".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is stored after a failed fetch, so the username stays empty.
        assertEquals("", new AppConfig(app).getUsername());
    }

    @Test
    public void emptyCodeShowsAFieldErrorAndSendsNothing() throws Exception {
        LoginActivity activity = startWithConfig();
        // Clicked with the code field still empty.
        activity.findViewById(R.id.button_signin).performClick();
        TextInputLayout til = activity.findViewById(R.id.textinputlayout_password);
        assertEquals("Please Enter Activation Code", til.getError().toString());
        idle();
        // After idling, only the configuration request has reached the server.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void refusedCodeIsToastedAndNothingOpens() throws Exception {
        LoginActivity activity = startWithConfig();
        server.enqueue(new MockResponse().setBody("{\"status\":0,\"message\":\"Invalid activation code\"}"));
        ((EditText) activity.findViewById(R.id.edittext_password)).setText(" 1234 ");
        activity.findViewById(R.id.button_signin).performClick();
        waitFor(() -> "Invalid activation code".equals(ShadowToast.getTextOfLatestToast()));
        // Skips the configuration request to reach the validation one.
        server.takeRequest();
        RecordedRequest validate = server.takeRequest();
        assertEquals("/validate", validate.getPath());
        // The code is sent trimmed, as "1234" from " 1234 ", and as the first field of the form
        // body.
        assertTrue(validate.getBody().readUtf8().startsWith("code=1234"));
        // A refused code leaves activated false, starts no activity and keeps the login screen
        // open.
        assertFalse(prefs.getBoolean("activated", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signUpOpensTheSignUpPage() throws Exception {
        LoginActivity activity = startWithConfig();
        activity.findViewById(R.id.button_signup).performClick();
        // The sign-up button must start WebActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity sets the WebView itself as its content view, so it is the only child of
        // android.R.id.content.
        WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.url("/signup").toString(), shadowOf(webView).getLastLoadedUrl());
        // The title comes from the intent's "title" extra.
        assertEquals("Account Activation", web.getTitle().toString());
    }
}
