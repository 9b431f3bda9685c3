package com.design.rdev.iamdating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.Registration;
import com.facebook.FacebookSdk;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.DistanceMatrixServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every test of a job needs: fresh stand-ins, the distance service, signed-in users, their profiles, and reading and tapping. */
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

    /**
     * The screens' shout threads never end and would add listeners to the next test's data: with no
     * shout reference their next round fails, quietly, and ends them.
     */
    @After
    public void endShoutThreads() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getClass().getName().startsWith("com.design.rdev.iamdating.")) continue;
            thread.setUncaughtExceptionHandler((t, error) -> { });
            Field outer = thread.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            Object screen = outer.get(thread);
            Field shoutRef = screen.getClass().getDeclaredField("shoutRef");
            shoutRef.setAccessible(true);
            shoutRef.set(screen, null);
        }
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
                "Country", "State", "Town", "", vip, verified, "01/01/2026", true, 0, FirebaseInstanceId.getInstance().getToken(), uid,
                "Friendship", nickname + "_chat", nickname, "1/1/" + (2026 - age), "metric", "0",
                String.valueOf(credits), "", "newbie", String.valueOf(latitude), String.valueOf(longitude), "");
        db.child("user_profiles").child(uid).setValue(profile);
        db.child("search").child(uid).setValue(profile);
        idle();
        return profile;
    }

    /** The application. */
    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's string resource. */
    protected static String string(int id) {
        return app().getString(id);
    }

    /** The app's preferences file named by the string resource. */
    protected static SharedPreferences prefs(int name) {
        return app().getSharedPreferences(string(name), Context.MODE_PRIVATE);
    }

    /** Caches the signed-in profile in profile_data, as LandingScreen does once it has loaded it. */
    protected static void cacheProfile(Registration profile) {
        prefs(R.string.profile_data).edit()
                .putString(string(R.string.pref_gender), profile.getUser_gender())
                .putString(string(R.string.pref_age), profile.getAge())
                .putInt(string(R.string.pref_absolute_height), profile.getHeight())
                .putString(string(R.string.pref_country), profile.getCountry())
                .putString(string(R.string.pref_photo_url), profile.getPhoto_url())
                .putBoolean(string(R.string.pref_vip), profile.isVip())
                .putBoolean(string(R.string.pref_verified), profile.isVerified())
                .putString(string(R.string.pref_user_Id), profile.getUser_Id())
                .putString(string(R.string.pref_chat_nickname), profile.getChat_nickname())
                .putString(string(R.string.pref_nickname), profile.getNickname())
                .putString(string(R.string.pref_units), profile.getUnits())
                .putString(string(R.string.pref_credit_amount), profile.getCredit_amount())
                .putString(string(R.string.pref_latitude), profile.getLatitude())
                .putString(string(R.string.pref_longitude), profile.getLongitude())
                .commit();
    }

    /** Types the email and password on a fresh LoginScreen and taps Log in. */
    protected static LoginScreen logIn(String email, String password) {
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_username)).setText(email);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        clickText(screen.getWindow().getDecorView(), R.string.login_button);
        return screen;
    }

    /** The snapshot at a database path, read once. */
    protected DataSnapshot snapshot(String path) {
        DataSnapshot[] result = new DataSnapshot[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }

    /** The plain value at a database path (Map, String, Long, Boolean), or null. */
    protected Object read(String path) {
        return snapshot(path).getValue();
    }

    /** The text of the TextView with that id under parent. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Picks the spinner's item at that position. */
    protected static void select(Activity screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /** Clicks the shown view under root whose text is the string resource, as a user taps a button by its label. */
    protected static void clickText(View root, int text) {
        View view = shownViewWithText(root, string(text));
        assertNotNull("no button " + string(text), view);
        view.performClick();
        idle();
    }

    /** The first shown view under view whose text is text, or null. */
    private static View shownViewWithText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownViewWithText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
