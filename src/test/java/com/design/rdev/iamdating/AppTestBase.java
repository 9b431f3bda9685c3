package com.design.rdev.iamdating;

import android.os.Looper;

import com.design.rdev.iamdating.Utils.Registration;
import com.facebook.FacebookSdk;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.DistanceMatrixServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every test of a job needs: fresh stand-ins, the distance service, signed-in users and their profiles. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PASSWORD = "secret12";
    private static DistanceMatrixServer distances;

    protected DatabaseReference db;

    @Before
    public void resetStandIns() throws Exception {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        if (distances == null) {
            distances = new DistanceMatrixServer();
            System.setProperty("distance_matrix_url", distances.requestUrl());
        }
        db = FirebaseDatabase.getInstance().getReference();
        startFacebookSdk();
    }

    /** The Facebook SDK, initialised as its init provider would, with its network work kept off this machine's network. */
    static void startFacebookSdk() {
        FacebookSdk.setExecutor(task -> { });
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
    }

    /** Runs what is posted to the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For work on other threads (Volley, Glide): idles the main looper until the condition holds, 10 s at most. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Creates an account and leaves it signed in; returns its uid. */
    protected static String signedIn(String email) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, PASSWORD);
        idle();
        auth.signInWithEmailAndPassword(email, PASSWORD);
        idle();
        return auth.getCurrentUser().getUid();
    }

    /** Writes a profile to user_profiles/<uid> and search/<uid>, as profile creation does. */
    protected Registration profile(String uid, String nickname, String gender, int age, boolean verified,
                                   boolean vip, int credits, double latitude, double longitude) {
        Registration profile = new Registration(gender, String.valueOf(age), 175, "About " + nickname,
                "Country", "State", "Town", "", vip, verified, "01/01/2026", true, 0, "token-" + uid, uid,
                "Friendship", nickname + "_chat", nickname, "1/1/" + (2026 - age), "metric", "0",
                String.valueOf(credits), "", "newbie", String.valueOf(latitude), String.valueOf(longitude), "");
        db.child("user_profiles").child(uid).setValue(profile);
        db.child("search").child(uid).setValue(profile);
        idle();
        return profile;
    }
}
