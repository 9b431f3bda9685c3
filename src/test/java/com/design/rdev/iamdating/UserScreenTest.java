/*
 * Robolectric test that, from the landing hub, the profile button opens UserScreen with the
 * signed-in user's own profile. The test seeds a photo, likes and a view count, builds the screen
 * from the intent the button started, checks every label, and checks that back starts
 * LandingScreen.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class UserScreenTest extends LandingTestBase {

    @Test
    public void theProfileButtonShowsTheCachedOwnProfileAndBackReturnsToTheHub() throws Exception {
        landOn(true);
        // Likes are written as the number 8 and view_count as the string "12"; both appear as
        // labels below.
        db.child("user_profiles/" + uid + "/photo_url").setValue(photo());
        db.child("user_profiles/" + uid + "/likes").setValue(8);
        db.child("user_profiles/" + uid + "/view_count").setValue("12");
        // Lets the seeded writes land before the profile button is tapped.
        idle();

        // tap returns the intent the button started, and it is used to build the UserScreen.
        Intent started = tap(R.id.ibtn_to_profile);
        UserScreen own = Robolectric.buildActivity(UserScreen.class, started).setup().get();
        View ownScreen = own.getWindow().getDecorView();

        assertEquals("Lea", text(ownScreen, R.id.tv_user_screen_nickname));
        assertEquals("Age: 30", text(ownScreen, R.id.tv_user_screen_age));
        assertEquals("Gender: Female", text(ownScreen, R.id.tv_user_screen_gender));
        assertEquals("Location: Town, State, Country", text(ownScreen, R.id.tv_user_screen_location));
        assertEquals("About me: About Lea", text(ownScreen, R.id.tv_user_screen_about));
        assertEquals("Looking for: Friendship", text(ownScreen, R.id.tv_user_screen_looking_for));
        assertEquals("Likes: 8", text(ownScreen, R.id.tv_user_screen_likes));
        assertEquals("Visitors: 12", text(ownScreen, R.id.tv_user_screen_visitors));
        assertEquals("Credits: 120", text(ownScreen, R.id.tv_user_screen_credits));
        assertEquals("Basic member", text(ownScreen, R.id.tv_user_screen_vip));
        assertEquals("Verified profile", text(ownScreen, R.id.tv_user_screen_verified));
        // The photo loads asynchronously, so the test polls until the image view has a drawable.
        waitUntil(() -> ((ImageView) own.findViewById(R.id.civ_user_photo)).getDrawable() != null);

        own.onBackPressed();
        assertEquals(LandingScreen.class.getName(),
                shadowOf(own).getNextStartedActivity().getComponent().getClassName());
    }
}
