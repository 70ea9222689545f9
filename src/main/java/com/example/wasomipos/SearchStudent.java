/*
 * Looks up a student by the admission number typed into the search box. It posts a one-element
 * JSON array to the server's student endpoint through a Volley queue that this screen owns. A
 * reply with status 1 stores the student's id, admission number, name and class in the
 * "sharedData" preferences. It then opens the screen chosen by activity_id, which is read from the
 * same preferences when the screen is created. The button reads "Searching..." while a request is
 * pending and is reset on both reply and error. Back always returns to Home.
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
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStudent extends AppCompatActivity {

    EditText searchInput;
    Button srchBtn;
    //SharedPreferences
    SharedPreferences sharedData;
    /**
     * Read once in onCreate, defaulting to 0. After a match it picks the next screen: 100
     * StudentProfile, 102 Indiscipline, 103 Library, 105 Clinic. Any other value, including 0,
     * stays here and shows only the server's message.
     */
    int activity_id;
    /** Made with the screen and kept for every search; stopped when the screen is destroyed. */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_student);
        // The queue is created before the click listener is set, so searchStudent always has a
        // queue to add to.
        requestQueue = Volley.newRequestQueue(this);
        sharedData = getSharedPreferences("sharedData", Context.MODE_PRIVATE);
        activity_id = sharedData.getInt("activity_id", 0);
        searchInput = findViewById(R.id.searchInput);
        srchBtn = findViewById(R.id.srchBtn);

        srchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text stops here with a toast. Text made only of spaces is not empty and is
                // sent untrimmed.
                if (TextUtils.isEmpty(searchInput.getText().toString())) {
                    Toast.makeText(getApplicationContext(),"Enter a valid admission number to search student", Toast.LENGTH_LONG).show();
                } else{
                    // Both the success and the error listener set the label back to "Search".
                    srchBtn.setText("Searching...");
                    searchStudent();
                }
            }
        });
    }

    public void searchStudent(){
        JSONObject activityData = new JSONObject();
        try {
            activityData.put("option_type", 4);
            activityData.put("option_ref", searchInput.getText().toString());
            activityData.put("by", 1);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),"Failed . Kindly try again.", Toast.LENGTH_LONG).show();
        }

        String url_log_activity = "https://pos.example/api/index.php/student";

        // The server receives an array holding one object, e.g.
        // [{"option_type":4,"option_ref":"1234","by":1}] for input 1234.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(activityData);

        // Declared final so the anonymous request subclass can return it from getBody.
        final String mRequestBody = jsonArray.toString();
        System.out.println("activityData"+mRequestBody);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_log_activity, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                srchBtn.setText("Search");

                System.out.println("activityLog_Response:" + response+" - "+activity_id);
                if (response != null && !response.equalsIgnoreCase(null)) {
                    try {
                        JSONObject logResponse = new JSONObject(response);
                        if(Integer.parseInt(logResponse.getString("status")) == 1){
                            // Each key gets its own edit and apply. A missing key makes getString
                            // throw, which leaves the keys before it already saved and skips the
                            // navigation.
                            sharedData.edit().putString("student_id", logResponse.getString("student_id")).apply();
                            sharedData.edit().putString("student_admn", logResponse.getString("student_admn")).apply();
                            sharedData.edit().putString("student_name", logResponse.getString("student_name")).apply();
                            sharedData.edit().putString("student_class", logResponse.getString("student_class")).apply();
                            if(activity_id == 100){
                                startActivity(new Intent(SearchStudent.this,StudentProfile.class));
                                finish();
                            }else if(activity_id == 102){
                                startActivity(new Intent(SearchStudent.this,Indiscipline.class));
                                finish();
                            }else if(activity_id == 103){
                                startActivity(new Intent(SearchStudent.this,Library.class));
                                finish();
                            }else if(activity_id == 105){
                                startActivity(new Intent(SearchStudent.this,Clinic.class));
                                finish();
                            }
                            // The message toast still shows after finish, because it uses the
                            // application context rather than this activity.
                            Toast.makeText(getApplicationContext(), logResponse.getString("message"), Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(getApplicationContext(), logResponse.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "An error occurred . Kindly try again later.", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                srchBtn.setText("Search");
                if (error != null) {
                    // VolleyError.toString gives the class name, followed by the message when
                    // there is one. Only these two exact texts produce a toast; any other error
                    // only resets the button.
                    if(error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")){
                        Toast.makeText(getApplicationContext(), "Sorry but the request failed. Kindly try again later.", Toast.LENGTH_LONG).show();
                    }else if(error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError: java.net.NoRouteToHostException: No route to host")){
                        Toast.makeText(getApplicationContext(), "A connection to the server could not be established. Kindly confirm if you are connected to the internet and try again.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        requestQueue.add(stringRequest);
    }

    // Installs the platform's default trust managers for HttpsURLConnection
    private static void installDefaultTrustManagers() {

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);

            SSLContext sc = SSLContext.getInstance("TLS");

            sc.init(null, tmf.getTrustManagers(), new SecureRandom());

            // This sets the process-wide default, so it affects every HttpsURLConnection opened
            // afterwards. On any of the caught exceptions the previous factory stays in place.
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (KeyManagementException e) {

            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        } catch (KeyStoreException e) {

            e.printStackTrace();

        }

    }

    @Override
    protected void onDestroy() {
        // Stopping the queue ends its dispatcher threads so they do not outlive the screen.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back always opens Home and finishes this screen instead of returning through the back
        // stack.
        startActivity(new Intent(SearchStudent.this, Home.class));
        finish();
    }

}
