/*
 * Tests LoginScreen's login form through logIn. An existing account that signs in goes to
 * PostLogin. Blank fields put the no_blanks text in tv_username and start nothing. A wrong
 * password starts nothing and leaves the login panel and its button visible.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginScreenTest extends AppTestBase {

    @Test
    public void anExistingAccountSignsInAndGoesToPostLogin() {
        signedIn("ann@example.com");
        // Signed out so that logIn itself has to perform the sign-in.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();

        LoginScreen screen = logIn("ann@example.com", PASSWORD);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostLogin.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aBlankFieldShowsTheNoBlanksMessageAndStartsNothing() {
        // Both fields are empty, so the check stops before any sign-in is attempted.
        LoginScreen screen = logIn("", "");

        assertEquals(screen.getString(R.string.no_blanks),
                ((TextView) screen.findViewById(R.id.tv_username)).getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordLeavesTheUserOnLoginScreenWithTheLoginPanelShown() {
        signedIn("ann@example.com");
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();

        LoginScreen screen = logIn("ann@example.com", "wrong-password");

        assertNull(shadowOf(screen).getNextStartedActivity());
        // After the failed sign-in, the login panel and its button must both still be visible.
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.login_screen).getVisibility());
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.btn_login).getVisibility());
    }
}
