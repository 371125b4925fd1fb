/*
 * Activation screen. On create it posts to the configured API path for app settings and decodes
 * the reply into a new AppConfig, while the user can already type an activation code. Signing in
 * posts the code to the AppConfig's validate URL. A status of 1 sets the "activated" preference,
 * opens MainActivity and closes this screen. The signup button opens the AppConfig's signup URL in
 * WebActivity, and both network requests share one progress dialog and go through the Volley queue
 * from SolidIPTV.
 */
package com.tellavel.free;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private TextInputLayout tilPassword;
    private EditText etPassword;
    private Button btnLogin, btnSignup;
    /**
     * Starts from the context-only constructor and is replaced once the settings reply has been
     * parsed, so a tap on sign in or sign up before then uses the first config's URLs.
     */
    private AppConfig appConfig;
    private String password;
    /**
     * Not cancelable, so the user cannot dismiss it while a request is running; every response and
     * error path dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colouring the status bar needs API level 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        setContentView(R.layout.activity_login);
        appConfig = new AppConfig(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(false);
        StringRequest appDataRequest = new StringRequest(Request.Method.POST, getString(R.string.api_path), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    Log.i("mytag", "response: " + response);
                    StringBuilder stringBuilder = new StringBuilder(response);
                    // The reply is decoded in steps: the character at index 2 is removed, the rest
                    // is Base64-decoded and parsed as JSON, and the first element of its DATA
                    // array becomes the new config.
                    String response1 = stringBuilder.deleteCharAt(2).toString();
                    response1 = new String(Base64.decode(response1, Base64.DEFAULT));
                    JSONObject jsonObject = new JSONObject(response1);
                    jsonObject = jsonObject.getJSONArray("DATA").getJSONObject(0);

                    appConfig = new AppConfig(jsonObject, LoginActivity.this);

                } catch (Exception e) {
                    // Any decoding or parsing failure is only logged, and the earlier AppConfig
                    // stays in use.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(LoginActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", getString(R.string.auth));
                return headers;
            }
        };
        // Shown before the request is queued, so the dialog is already up when either callback
        // dismisses it.
        progressDialog.show();
        // Turning off the cache makes every launch fetch fresh settings.
        appDataRequest.setShouldCache(false);
        SolidIPTV.getVolleyQueue(getApplicationContext()).add(appDataRequest);
        // The views are wired after the request is queued; the reply only replaces appConfig and
        // does not touch any view.
        initializeViews(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Bundle savedState = new Bundle();
        savedState.putString("password", etPassword.getText().toString());
        setContentView(R.layout.activity_login);
        initializeViews(savedState);
    }

    private void initializeViews(Bundle savedState) {
        tilPassword = (TextInputLayout) findViewById(R.id.textinputlayout_password);
        etPassword = (EditText) findViewById(R.id.edittext_password);
        btnLogin = (Button) findViewById(R.id.button_signin);
        btnSignup = (Button) findViewById(R.id.button_signup);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code turns on the error of the input layout, and the request below is
                // sent only when that error is off.
                password = etPassword.getText().toString();
                if (password.isEmpty()) {
                    tilPassword.setErrorEnabled(true);
                    tilPassword.setError("Please Enter Activation Code");
                }else {
                    tilPassword.setErrorEnabled(false);
                }
                if (tilPassword.isErrorEnabled()) {
                }else {
                    // Only the code that is sent is trimmed; the emptiness check above used the
                    // untrimmed text.
                    password = etPassword.getText().toString().trim();
                    String url = appConfig.getValidateUrl();
                    Log.d("mytag", "validate url: " + url);
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                progressDialog.dismiss();
                                JSONObject responseJson = new JSONObject(response);
                                int status = responseJson.getInt("status");
                                String message = responseJson.getString("message");
                                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                                // Only status 1 counts as success, and the server's message is
                                // shown in every case; commit writes the flag synchronously before
                                // MainActivity starts.
                                if (status == 1) {
                                    //activation successful.
                                    PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                                            .edit()
                                            .putBoolean("activated", true)
                                            .commit();
                                    startActivity(new Intent(LoginActivity.this,MainActivity.class));
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            params.put("code", password);
                            return params;
                        }
                    };
                    progressDialog.show();
                    SolidIPTV.getVolleyQueue(getApplicationContext()).add(stringRequest);
                }
            }
        });

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = appConfig.getSignupUrl();
                try {
                    // Parsing through URL checks the address first; a malformed one is only logged
                    // and no screen opens.
                    startActivity(new Intent(LoginActivity.this, WebActivity.class).putExtra("link", new URL(url).toString()).putExtra("title", "Account Activation"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.login_logo_anim);
        ImageView ivLogo = (ImageView) findViewById(R.id.imagview_logo);
        ivLogo.startAnimation(animation);
    }
}
