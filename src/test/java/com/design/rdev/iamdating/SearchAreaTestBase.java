package com.design.rdev.iamdating;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.Registration;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the search, profile and photo tests: the signed-in user's stored profile, rows, settling. */
public abstract class SearchAreaTestBase extends AppTestBase {

    /** Signs a user in, writes the profile and stores it in profile_data as LandingScreen does. */
    protected Registration me(String email, String nickname, String gender, int age, boolean vip, int credits,
                              double latitude, double longitude) {
        Registration me = profile(signedIn(email), nickname, gender, age, true, vip, credits, latitude, longitude);
        cacheProfile(me);
        return me;
    }

    /** Lets queued work and the window's layout run for a short while. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(30);
        }
    }

    /** The bound row of a list whose TextView with the given id shows the text, or null. */
    protected static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
