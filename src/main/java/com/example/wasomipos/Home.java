/*
 * Shows the business name saved at login, or "Wasomi POS" when none is saved, and opens either the
 * card screen or SearchStudent. Each student entry first stores its activity_id in "sharedData":
 * 100 for profile, 102 for indiscipline, 103 for library and 105 for clinic.
 */
package com.example.wasomipos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The hub after login: the point of sale, and the student screens that SearchStudent opens by the
 * activity_id saved here.
 */
public class Home extends AppCompatActivity {

    SharedPreferences sharedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        sharedData = getSharedPreferences("sharedData", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.businessName)).setText(sharedData.getString("business_name", "Wasomi POS"));

        findViewById(R.id.openPos).setOnClickListener(v -> startActivity(new Intent(Home.this, CardActivity.class)));
        findViewById(R.id.openStudentProfile).setOnClickListener(v -> searchStudentFor(100));
        findViewById(R.id.openIndiscipline).setOnClickListener(v -> searchStudentFor(102));
        findViewById(R.id.openLibrary).setOnClickListener(v -> searchStudentFor(103));
        findViewById(R.id.openClinic).setOnClickListener(v -> searchStudentFor(105));
    }

    private void searchStudentFor(int activity_id) {
        // The id is written before the activity starts. apply() updates the in-memory values at
        // once, so SearchStudent sees the new id even while the disk write is still pending.
        sharedData.edit().putInt("activity_id", activity_id).apply();
        startActivity(new Intent(Home.this, SearchStudent.class));
    }
}
