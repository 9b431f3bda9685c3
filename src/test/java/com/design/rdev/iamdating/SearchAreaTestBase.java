package com.design.rdev.iamdating;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.Registration;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the search, profile and photo tests: the signed-in user's stored profile, rows, settling. */
public abstract class SearchAreaTestBase extends AppTestBase {

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String str(int id) {
        return app().getString(id);
    }

    protected static SharedPreferences profileData() {
        return app().getSharedPreferences(str(R.string.profile_data), Context.MODE_PRIVATE);
    }

    /** Signs a user in, writes the profile and stores it in profile_data as LandingScreen does. */
    protected Registration me(String email, String nickname, String gender, int age, boolean vip, int credits,
                              double latitude, double longitude) {
        String uid = signedIn(email);
        Registration me = profile(uid, nickname, gender, age, true, vip, credits, latitude, longitude);
        profileData().edit()
                .putString(str(R.string.pref_user_Id), uid)
                .putString(str(R.string.pref_gender), gender)
                .putString(str(R.string.pref_age), me.getAge())
                .putInt(str(R.string.pref_absolute_height), me.getHeight())
                .putBoolean(str(R.string.pref_vip), vip)
                .putString(str(R.string.pref_nickname), nickname)
                .putString(str(R.string.pref_units), me.getUnits())
                .putString(str(R.string.pref_credit_amount), me.getCredit_amount())
                .putString(str(R.string.pref_latitude), me.getLatitude())
                .putString(str(R.string.pref_longitude), me.getLongitude())
                .putString(str(R.string.pref_photo_url), me.getPhoto_url())
                .apply();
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

    /** Clicks the view showing the text, as a user taps a button found by its label. */
    protected static void tap(View parent, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        parent.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected Object value(String path) throws Exception {
        Object[] result = new Object[1];
        db.child(path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                result[0] = snapshot.getValue();
                if (result[0] == null) result[0] = NONE;
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        idle();
        return result[0] == NONE ? null : result[0];
    }

    private static final Object NONE = new Object();
}
