package com.example.wasomipos;

/** The chosen student under the Library title. */
public class Library extends StudentProfile {
}
