package com.example.wasomipos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the student that SearchStudent saved, under the screen's own title (its manifest label).
 * Indiscipline, Library and Clinic share this body.
 */
public class StudentProfile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student);
        SharedPreferences sharedData = getSharedPreferences("sharedData", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.screenTitle)).setText(getTitle());
        ((TextView) findViewById(R.id.studentName)).setText(sharedData.getString("student_name", ""));
        ((TextView) findViewById(R.id.studentAdmn)).setText("Adm No: " + sharedData.getString("student_admn", ""));
        ((TextView) findViewById(R.id.studentClass)).setText("Class: " + sharedData.getString("student_class", ""));
    }
}
