/*
 * Tests where a login through LoginScreen leads. routeOf logs in again from a signed-out state,
 * lets PostLogin pick its panel, taps that panel's button and returns the class of the started
 * activity. A user with no profile goes to ProfileCreation and an unverified one to Verification.
 * A verified user sees the verified text and continues to LandingScreen. A stored app version of
 * 2.0 keeps the user on the login screen behind a dialog, and the admin address goes straight to
 * AdminCP.
 */
package com.design.rdev.iamdating;

import android.app.Dialog;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginRoutingTest extends AccountTestBase {

    /** Logs in, lets PostLogin choose its panel, and taps that panel's button; returns what opened. */
    private String routeOf(String email, int button) {
        // signedIn leaves the account signed in, so it is signed out first to make logIn perform
        // the real sign-in that leads to PostLogin.
        FirebaseAuth.getInstance().signOut();
        PostLogin post = next(logIn(email, PASSWORD), PostLogin.class);
        idle();
        clickText(post.getWindow().getDecorView(), button);
        return nextName(post);
    }

    @Test
    public void eachUserIsRoutedByTheirProfile() {
        // The account has no profile, so PostLogin offers the create-profile button.
        signedIn("nobody@example.com");
        assertEquals(ProfileCreation.class.getName(), routeOf("nobody@example.com", R.string.post_login_create_profile));

        // The profile's verified flag is false, so the verify button is offered.
        profile(signedIn("new@example.com"), "Newbie", "Male", 30, false, false, 0, 51.9, -8.47);
        assertEquals(Verification.class.getName(), routeOf("new@example.com", R.string.post_login_verify));

        profile(signedIn("known@example.com"), "Known", "Female", 28, true, false, 0, 51.9, -8.47);
        FirebaseAuth.getInstance().signOut();
        PostLogin post = next(logIn("known@example.com", PASSWORD), PostLogin.class);
        assertEquals(post.getString(R.string.profile_exists_admin_verified),
                ((TextView) post.findViewById(R.id.tv_user_exist)).getText().toString());
        clickText(post.getWindow().getDecorView(), R.string.post_login_continue);
        assertEquals(LandingScreen.class.getName(), nextName(post));
    }

    @Test
    public void aNewerAppVersionShowsTheUpdateDialogAndTheUserStays() {
        db.child("version control").child("app version").setValue(2.0);
        signedIn("ann@example.com");

        LoginScreen screen = logIn("ann@example.com", PASSWORD);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.old_version),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog blocks routing, so no activity is started.
        assertNull(nextName(screen));
    }

    @Test
    public void theAdminEmailOpensAdminCP() {
        // This address skips PostLogin and opens AdminCP directly.
        signedIn("admin@app.example");

        assertEquals(AdminCP.class.getName(), nextName(logIn("admin@app.example", PASSWORD)));
    }
}
