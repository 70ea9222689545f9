/*
 * Drives the login screen under Robolectric in three steps. An empty form gives the toast. A wrong
 * password leaves the server's refusal in loginError and starts nothing. The right password opens
 * Home and stores the vendor keys. Both network steps wait on visible effects, the error text and
 * the activity finishing, because the answers arrive asynchronously.
 */
package com.example.wasomipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends PosTest {

    @Test
    public void loginRefusesWrongPasswordAndSavesVendorOnRightOne() throws Exception {
        Auth auth = Robolectric.buildActivity(Auth.class).setup().get();

        auth.findViewById(R.id.loginBtn).performClick();
        assertEquals("Enter your username and password", lastToast());

        ((EditText) auth.findViewById(R.id.username)).setText("0700000001");
        ((EditText) auth.findViewById(R.id.password)).setText("wrong");
        auth.findViewById(R.id.loginBtn).performClick();
        // The click returns before the answer arrives. The condition becomes true once onResponse
        // writes the message.
        waitFor("the stub's refusal", () -> !text(auth.getWindow().getDecorView(), R.id.loginError).isEmpty());
        assertEquals("Wrong username or password", text(auth.getWindow().getDecorView(), R.id.loginError));
        assertNull(shadowOf(auth).getNextStartedActivity());

        ((EditText) auth.findViewById(R.id.password)).setText("canteen123");
        auth.findViewById(R.id.loginBtn).performClick();
        // In onResponse, finish() runs right after startActivity, so isFinishing means the Home
        // intent is already recorded.
        waitFor("Home", auth::isFinishing);
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // These values come from the successful answer's data object, copied by the key loop in
        // Auth.
        assertEquals("3", sharedData().getString("business_id", ""));
        assertEquals("7", sharedData().getString("user_id", ""));
    }
}
