package com.example.wasomipos;

/** The chosen student under the Indiscipline title. */
public class Indiscipline extends StudentProfile {
}
