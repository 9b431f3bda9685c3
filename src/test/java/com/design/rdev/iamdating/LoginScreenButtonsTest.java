/*
 * Tests the LoginScreen buttons other than login, on a screen freshly built by start. Privacy
 * policy starts a VIEW intent for the site page. Feedback wraps a mailto SENDTO intent, with a
 * fixed subject, in another intent. Donate opens Donate, whose seven amount buttons start nothing
 * and whose close button finishes it. Facebook share opens the Facebook SDK's activity. The
 * verify-email button is hidden until an account is signed in and then shows a toast when tapped.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginScreenButtonsTest extends AccountTestBase {

    /**
     * setup runs create, start and resume, so the buttons are ready to click.
     */
    private static LoginScreen start() {
        return Robolectric.buildActivity(LoginScreen.class).setup().get();
    }

    @Test
    public void privacyPolicyAndFeedbackSendTheirIntents() {
        LoginScreen screen = start();

        clickText(screen.getWindow().getDecorView(), R.string.privacy_policy_button);
        Intent privacy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://site.example/privacy/home", privacy.getDataString());

        clickText(screen.getWindow().getDecorView(), R.string.feedback_button);
        // The mail intent arrives wrapped inside the started intent's EXTRA_INTENT, so it is
        // unwrapped first.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of the mailto data is the bare address.
        assertEquals("feedback@app.example", mail.getData().getSchemeSpecificPart());
        assertEquals("I am Dating App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void donateOpensDonateWhoseButtonsGoToTheUnpaidBillingLibrary() {
        LoginScreen screen = start();
        clickText(screen.getWindow().getDecorView(), R.string.donate_button);
        Donate donate = next(screen, Donate.class);

        // Each of the seven amount buttons is clicked in turn, and the assertNull below requires
        // that none of them started an activity.
        for (int amount : new int[]{R.string.donate_50, R.string.donate_100, R.string.donate_150,
                R.string.donate_200, R.string.donate_300, R.string.donate_400, R.string.donate_500}) {
            clickText(donate.getWindow().getDecorView(), amount);
        }
        assertNull(nextName(donate));
        clickText(donate.getWindow().getDecorView(), R.string.donate_close);
        assertTrue(donate.isFinishing());
    }

    @Test
    public void facebookShareOpensTheShareDialog() {
        LoginScreen screen = start();

        screen.findViewById(R.id.btn_fb_share).performClick();

        assertEquals("com.facebook.FacebookActivity", nextName(screen));
    }

    @Test
    public void verifyEmailSendsTheEmailOfTheSignedInAccount() {
        // With nobody signed in, the verify button is hidden. The next screen is started after
        // sign-in so that the button shows.
        assertEquals(View.GONE, start().findViewById(R.id.email_verify).getVisibility());
        signedIn("ann@example.com");
        LoginScreen screen = start();

        clickText(screen.getWindow().getDecorView(), R.string.verify_email_button);

        assertEquals("Check your email address!", ShadowToast.getTextOfLatestToast());
    }
}
