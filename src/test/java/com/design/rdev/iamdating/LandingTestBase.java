package com.design.rdev.iamdating;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** Lea, signed in with a profile, her user_values and 9 users in the chat, on the landing hub. */
abstract class LandingTestBase extends AppTestBase {

    protected String uid;
    protected ActivityController<LandingScreen> hub;
    protected LandingScreen landing;

    protected LandingScreen landOn(boolean verified) {
        uid = signedIn("lea@example.com");
        profile(uid, "Lea", "Female", 30, verified, false, 120, 51.5, -0.1);
        db.child("user_values").child(uid).setValue(new UserValuesHelperObject(3, 4, 5, 6, 0, 0, 0, 7, 0, 0));
        db.child("chat_user_online/value").setValue(9);
        hub = Robolectric.buildActivity(LandingScreen.class).setup();
        landing = hub.get();
        idle();
        return landing;
    }

    /** Clicks a view of the hub and returns the Intent it started, if any. */
    protected Intent tap(int id) {
        landing.findViewById(id).performClick();
        return shadowOf(landing).getNextStartedActivity();
    }

    /** A small PNG on disk, as a file:// address like the ones storage gives. */
    protected static String photo() throws Exception {
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }
}
