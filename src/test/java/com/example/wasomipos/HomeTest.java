/*
 * Checks the hub's navigation and logging out from the card screen. The first test clicks each
 * Home entry and confirms the started activity and the activity_id stored for it. The second
 * confirms that opening CardActivity starts OrderFetchService. Logging out by the back button is
 * then checked for clearing the vendor, stopping the service, opening Auth and finishing. Logging
 * out by the system Back is checked for clearing the vendor and finishing.
 */
package com.example.wasomipos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends PosTest {

    @Test
    public void homeEntriesOpenTheirScreens() {
        loggedInVendor("3");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.openPos).performClick();
        CardActivityTest.assertOpened(CardActivity.class, home);

        // Each pair is a button id and the activity_id it must store. Each click's start is
        // consumed before the next one, so the checks stay in step.
        int[][] entries = {{R.id.openStudentProfile, 100}, {R.id.openIndiscipline, 102}, {R.id.openLibrary, 103}, {R.id.openClinic, 105}};
        for (int[] entry : entries) {
            home.findViewById(entry[0]).performClick();
            CardActivityTest.assertOpened(SearchStudent.class, home);
            assertEquals(entry[1], sharedData().getInt("activity_id", 0));
        }
    }

    @Test
    public void logoutClearsVendorStopsServiceAndShowsAuth() {
        loggedInVendor("3");
        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        assertEquals(OrderFetchService.class.getName(), shadowOf(card).getNextStartedService().getComponent().getClassName());

        card.findViewById(R.id.backBtn).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        // The default "x" comes back only for a missing key, so "" shows that logout writes an
        // empty value rather than removing the key.
        assertEquals("", sharedData().getString("user_id", "x"));
        Intent stopped = shadowOf(card).getNextStoppedService();
        assertEquals(OrderFetchService.class.getName(), stopped.getComponent().getClassName());
        CardActivityTest.assertOpened(Auth.class, card);
        assertEquals(true, card.isFinishing());

        // Logs in again so the second screen starts from a saved vendor, then logs out through
        // onBackPressed.
        loggedInVendor("3");
        CardActivity again = Robolectric.buildActivity(CardActivity.class).setup().get();
        again.onBackPressed();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", sharedData().getString("user_id", "x"));
        assertEquals(true, again.isFinishing());
    }
}
