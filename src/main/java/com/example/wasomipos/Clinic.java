package com.example.wasomipos;

/** The chosen student under the Clinic title. */
public class Clinic extends StudentProfile {
}
