/*
 * Collects a username and password, posts them as JSON to the vendor login endpoint with Volley,
 * and on an answer without an error copies seven vendor fields into the "sharedData" preferences,
 * then opens Home and closes itself. The click listener checks the fields, and login() builds the
 * body, queues the request and leaves the rest to its two callbacks, which run later on the main
 * thread. The button label serves as a busy sign: it reads "Please wait..." while a request is
 * out, and both callbacks set it back to "Login". Server refusals appear in loginError, and parse
 * and network failures appear as toasts.
 */
package com.example.wasomipos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The vendor's login: on success the vendor's keys are saved in "sharedData" and Home opens.
 */
public class Auth extends AppCompatActivity {

    EditText username, password;
    Button loginBtn;
    TextView loginError;
    SharedPreferences sharedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // Home and OrderFetchService read the vendor keys from this same file.
        sharedData = getSharedPreferences("sharedData", Context.MODE_PRIVATE);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        loginBtn = findViewById(R.id.loginBtn);
        loginError = findViewById(R.id.loginError);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emptiness check uses the untrimmed text, so a username made only of spaces
                // passes here and is then sent as an empty string after the trim in login().
                if (TextUtils.isEmpty(username.getText().toString()) || TextUtils.isEmpty(password.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "Enter your username and password", Toast.LENGTH_LONG).show();
                } else {
                    // The label stays until either callback restores "Login".
                    loginBtn.setText("Please wait...");
                    login();
                }
            }
        });
    }

    private void login() {
        JSONObject loginData = new JSONObject();
        try {
            loginData.put("username", username.getText().toString().trim());
            loginData.put("password", password.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Failed . Kindly try again.", Toast.LENGTH_LONG).show();
        }

        // Each login attempt creates a new queue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        String url_login = "https://pos-server.example/pos/vendor_login";
        final String mRequestBody = loginData.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_login, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loginBtn.setText("Login");
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (!jsonResponse.getBoolean("error")) {
                        JSONObject vendor = jsonResponse.getJSONObject("data");
                        SharedPreferences.Editor editor = sharedData.edit();
                        // getString throws JSONException if any of the seven keys is missing,
                        // which skips apply() below, so the preferences change only when all seven
                        // were read.
                        for (String key : new String[]{"user_id", "phone", "email", "first_name", "last_name", "business_id", "business_name"}) {
                            editor.putString(key, vendor.getString(key));
                        }
                        editor.apply();
                        loginError.setText("");
                        startActivity(new Intent(Auth.this, Home.class));
                        // Finishing removes the login screen from the back stack, so Back from
                        // Home does not return here.
                        finish();
                    } else {
                        // When error is true, the server's message is shown under the form and the
                        // screen stays for another try.
                        loginError.setText(jsonResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again.", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loginBtn.setText("Login");
                if (error != null) {
                    // The match is on the whole toString() text, ignoring case. An error whose
                    // text differs in any way, such as a NoConnectionError with another cause,
                    // shows no toast and only gets the button label back.
                    if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                        Toast.makeText(getApplicationContext(), "Sorry but the request failed. Kindly try again later.", Toast.LENGTH_LONG).show();
                    } else if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError: java.net.NoRouteToHostException: No route to host")) {
                        Toast.makeText(getApplicationContext(), "A connection to the server could not be established. Kindly confirm if you are connected to the internet and try again.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Sends the JSON built above as UTF-8, which matches the charset declared in
                    // getBodyContentType.
                    return mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        requestQueue.add(stringRequest);
    }
}
