/*
 * Opens SearchStudent from one of Home's entries and checks the admission-number search. Empty
 * input is refused, an unknown number is refused after the lookup, and a known number opens the
 * screen the chosen Home entry leads to. searchFromHome builds Home, clicks the entry and starts
 * SearchStudent from the intent Home recorded, so the destination is set by that entry.
 */
package com.example.wasomipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchStudentTest extends PosTest {

    private static SearchStudent searchFromHome(int entry) {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(entry).performClick();
        return Robolectric.buildActivity(SearchStudent.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static void search(SearchStudent search, String admission) {
        ((EditText) search.findViewById(R.id.searchInput)).setText(admission);
        search.findViewById(R.id.srchBtn).performClick();
    }

    @Test
    public void searchOpensTheChosenScreenForAKnownStudent() throws Exception {
        loggedInVendor("3");
        SearchStudent search = searchFromHome(R.id.openLibrary);
        search(search, "");
        // Empty input is answered with a toast before any waiting.
        assertEquals("Enter a valid admission number to search student", lastToast());

        search(search, "9999");
        // View.findViewById returns the view itself when its id matches, so this reads the
        // button's own label; the label reading Search again marks the end of the lookup.
        waitFor("the refusal", () -> text(search.findViewById(R.id.srchBtn), R.id.srchBtn).equals("Search"));
        assertEquals("No student with admission number 9999", lastToast());
        assertFalse(search.isFinishing());
        // A refused number starts no activity and leaves the search screen open.
        assertNull(shadowOf(search).getNextStartedActivity());

        search(search, "1002");
        waitFor("the student screen", search::isFinishing);
        Intent next = shadowOf(search).getNextStartedActivity();
        // The Library entry leads to Library, which shows the student's name, admission number and
        // class.
        assertEquals(Library.class.getName(), next.getComponent().getClassName());
        Activity library = Robolectric.buildActivity(Library.class, next).setup().get();
        assertEquals("Library", text(library.findViewById(R.id.screenTitle), R.id.screenTitle));
        assertEquals("Brian Ochieng", text(library.findViewById(R.id.studentName), R.id.studentName));
        assertEquals("Adm No: 1002", text(library.findViewById(R.id.studentAdmn), R.id.studentAdmn));
        assertEquals("Class: Form 3", text(library.findViewById(R.id.studentClass), R.id.studentClass));

        SearchStudent clinic = searchFromHome(R.id.openClinic);
        search(clinic, "1001");
        waitFor("the student screen", clinic::isFinishing);
        CardActivityTest.assertOpened(Clinic.class, clinic);

        SearchStudent back = searchFromHome(R.id.openStudentProfile);
        back.onBackPressed();
        // Back from the search screen returns to Home.
        CardActivityTest.assertOpened(Home.class, back);
    }
}
